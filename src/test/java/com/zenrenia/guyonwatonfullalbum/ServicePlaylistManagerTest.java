/*
 * Binds the shared playlist manager tests to Audioplayer_Service_PlaylistManager. Each override
 * forwards to a static member of that class, so the base tests use its action prefix, load intent
 * factory, preferences name and status helpers. The current playlist is set and read through
 * static methods, not through a service instance, which is why the base can reset it before any
 * service exists.
 */
package com.zenrenia.guyonwatonfullalbum;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

public class ServicePlaylistManagerTest extends PlaylistManagerTestBase {
    @Override
    Class<? extends Service> manager() {
        // The base names this class as the component of every request, and TestHost instantiates
        // it.
        return Audioplayer_Service_PlaylistManager.class;
    }

    @Override
    String actionPrefix() {
        return Audioplayer_Service_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(Context context, String filename) {
        // Loads use the manager's own intent factory, and the tests add extras such as the maximum
        // age to that intent.
        return Audioplayer_Service_PlaylistManager.createLoadIntent(context, filename);
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_Service_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_Service_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    String prefsName() {
        // The status test writes "STATUS" into this preferences file directly.
        return Audioplayer_Service_PlaylistManager.PREFS_NAME;
    }

    @Override
    PlaylistStatus status(ContextWrapper context) {
        return Audioplayer_Service_PlaylistManager.getStatus(context);
    }

    @Override
    boolean isExpanding(ContextWrapper context) {
        return Audioplayer_Service_PlaylistManager.isExpanding(context);
    }

    @Override
    boolean isLoadingOrExpanding(ContextWrapper context) {
        return Audioplayer_Service_PlaylistManager.isLoadingOrExpanding(context);
    }

    @Override
    boolean isSavingOrExpanding(ContextWrapper context) {
        return Audioplayer_Service_PlaylistManager.isSavingOrExpanding(context);
    }
}
