/*
 * Runnable holding a player and an item; run builds a TrackInfoDialogCallback from them and passes
 * it a null result.
 */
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
        // Shows the item as a track without tags.
        new TrackInfoDialogCallback(player, item).onResult(null);
    }
}
