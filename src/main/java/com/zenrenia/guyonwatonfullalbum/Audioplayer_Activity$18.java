package com.zenrenia.guyonwatonfullalbum;

final class Audioplayer_Activity$18 implements Runnable {
    final Audioplayer_Activity player;
    final AudioItem item;

    Audioplayer_Activity$18(Audioplayer_Activity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        player.setRefreshModeDialog();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        player.setIdTagMode();
        player.infoChanged = true;
        player.setDataAndRefreshViews();
        player.showDialog(2);
    }
}
