/*
 * Connects a TrackInfoLoader to the player activity for one AudioItem: loaded info goes to
 * onTrackInfoLoaded with that item, and some error messages are kept in the activity's
 * errorMessage.
 */
package com.zenrenia.guyonwatonfullalbum;

final class TrackInfoLoaderCallback
        implements TrackInfoLoader.PlaybackCallback {
    final Audioplayer_Activity player;
    final AudioItem item;

    TrackInfoLoaderCallback(Audioplayer_Activity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Hands the loaded info to the activity together with the item this callback was made for.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.onTrackInfoLoaded(item, trackInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorType) {
        // Only the error types -3 and ERROR_UNREADABLE_FILE keep their message.
        if (errorType == -3 || errorType == TrackInfoLoader.ERROR_UNREADABLE_FILE) {
            // Other error types leave errorMessage untouched.
            player.errorMessage = errorMessage;
        }
    }
}
