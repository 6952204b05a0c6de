/*
 * Runs the shared PlaylistManagerTestBase checks against Audioplayer_PlaylistManager by overriding
 * each hook to forward to that manager's static members: the service class, action prefix, load
 * intent, current playlist, preferences name and status queries.
 */
package com.zenrenia.guyonwatonfullalbum;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

public class PlaylistManagerTest extends PlaylistManagerTestBase {
    @Override
    Class<? extends Service> manager() {
        return Audioplayer_PlaylistManager.class;
    }

    @Override
    String actionPrefix() {
        return Audioplayer_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        return Audioplayer_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        // These two reach the manager's static current playlist, the same one
        // AudioplayerActivityTest resets.
        Audioplayer_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    String prefsName() {
        return Audioplayer_PlaylistManager.PlaylistManagerConstants.PREFS_NAME;
    }

    @Override
    PlaylistStatus status(ContextWrapper context) {
        // The status is read through the given context, the same call AudioplayerActivityTest uses
        // to wait for SAVED.
        return Audioplayer_PlaylistManager.readStatus(context);
    }

    @Override
    boolean isExpanding(ContextWrapper context) {
        return Audioplayer_PlaylistManager.isExpanding(context);
    }

    @Override
    boolean isLoadingOrExpanding(ContextWrapper context) {
        return Audioplayer_PlaylistManager.isLoadingOrExpanding(context);
    }

    @Override
    boolean isSavingOrExpanding(ContextWrapper context) {
        return Audioplayer_PlaylistManager.isSavingOrExpanding(context);
    }
}
