/*
 * Runnable that, when run, clears a dialog on the given player activity and then shows a long
 * toast with the unable-to-get-track-info message.
 */
package com.zenrenia.guyonwatonfullalbum;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    /**
     * Serves as both the dialog owner and the toast's context.
     */
    final Audioplayer_Activity player;

    TrackInfoErrorTask(Audioplayer_Activity audioPlayerActivity) {
        player = audioPlayerActivity;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
