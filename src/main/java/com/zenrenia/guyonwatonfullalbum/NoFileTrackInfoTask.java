package com.zenrenia.guyonwatonfullalbum;

final class NoFileTrackInfoTask implements Runnable {
    final Audioplayer_Activity player;
    final AudioItem item;

    NoFileTrackInfoTask(Audioplayer_Activity player, AudioItem item) {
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
