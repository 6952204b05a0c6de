/*
 * Runs the jobs of a playlist manager service under Robolectric by starting it with intents and
 * waiting for the local broadcast each job ends with. Subclasses supply the service class, its
 * action prefix and static accessors, so the same tests cover any manager that uses these extras.
 * request() builds an explicit intent, run() starts it through the TestHost and returns the first
 * matching broadcast, which the host then drops from its list. setUp must register the host for
 * all five result broadcasts before any service starts, and tearDown destroys the started
 * services.
 */
package com.zenrenia.guyonwatonfullalbum;

import static com.zenrenia.guyonwatonfullalbum.Audioplayer_PlaylistManager.ActionsAndExtras.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of a playlist manager, started with its intents; both managers share the extras.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaylistManagerTestBase {
    /**
     * The service class that request() names as component; TestHost finds the class to start from
     * that name.
     */
    abstract Class<? extends Service> manager();

    /**
     * Prepended to both "action." and "broadcast." names, so requests and results share one
     * namespace.
     */
    abstract String actionPrefix();

    abstract Intent createLoadIntent(Context context, String filename);

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract Playlist getCurrentPlaylist();

    abstract String prefsName();

    abstract PlaylistStatus status(ContextWrapper context);

    abstract boolean isExpanding(ContextWrapper context);

    abstract boolean isLoadingOrExpanding(ContextWrapper context);

    abstract boolean isSavingOrExpanding(ContextWrapper context);

    private TestHost host;

    /**
     * With a prefix "X", name "ERROR" gives "Xbroadcast.ERROR".
     */
    private String broadcast(String name) {
        return actionPrefix() + "broadcast." + name;
    }

    private Intent request(String action) {
        return new Intent(actionPrefix() + "action." + action, null, host.app, manager());
    }

    /**
     * Under Robolectric startService only records the intent; the host delivers it while awaiting
     * the broadcast.
     */
    private Intent run(Intent intent, String broadcast) {
        host.app.startService(intent);
        return host.await(broadcast(broadcast));
    }

    @Before
    public void setUp() {
        // Registering first means even a broadcast sent during the first step is kept; the fresh
        // playlist gives every test the known id "album".
        host = new TestHost(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"),
                broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
        setCurrentPlaylist(new Playlist("album", "Album"));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * With the save flag set, one expansion is expected to send both PLAYLIST_EXPANDED and
     * PLAYLIST_SAVED.
     */
    private Intent expand(String filename) {
        return request("EXPAND")
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Test
    public void expandSavesAndLoadGivesThePlaylistBack() {
        // One track is expected per entry of the titles array.
        int trackCount = host.app.getResources().getStringArray(R.array.playlist_titles).length;
        assertEquals("album", run(expand("list.json"), "PLAYLIST_EXPANDED").getStringExtra(EXTRA_PLAYLIST_ID));
        // PLAYLIST_EXPANDED was already taken off the list, so this waits on the save that follows
        // the expansion.
        assertEquals("list.json", host.await(broadcast("PLAYLIST_SAVED")).getStringExtra(EXTRA_FILENAME));
        Playlist expanded = getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals(trackCount, expanded.tracks.size());
        assertEquals("Track 1", expanded.tracks.get(0).title);

        // Clearing the playlist means the load must rebuild it from the saved file.
        setCurrentPlaylist(null);
        Intent loaded = run(createLoadIntent(host.app, "list.json"), "PLAYLIST_LOADED");
        assertEquals("album", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(trackCount, getCurrentPlaylist().tracks.size());
        assertEquals("Placeholder track 2", getCurrentPlaylist().tracks.get(1).description);
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status(host.app));
    }

    @Test
    public void loadOlderThanMaxAgeIsStale() throws InterruptedException {
        run(request("SAVE").putExtra(EXTRA_FILENAME, "list.json"), "PLAYLIST_SAVED");
        // Sleeping 20 ms against a 10 ms maximum age makes the file older than allowed.
        Thread.sleep(20);
        Intent notLoaded = run(createLoadIntent(host.app, "list.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L),
                "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        Intent notLoaded = run(createLoadIntent(host.app, "missing.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void loadWithoutAFilenameIsAnError() {
        // An empty filename fails with ERROR rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", run(createLoadIntent(host.app, ""), "ERROR").getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() {
        setCurrentPlaylist(null);
        Intent error = run(request("SAVE").putExtra(EXTRA_FILENAME, "list.json"), "ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelStopsAWaitingExpansion() {
        // CANCEL is queued before EXPAND, and the host starts recorded intents in order, so the
        // cancel reaches the service first.
        host.app.startService(request("CANCEL"));
        Intent error = run(expand("list.json"), "ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA_STATUS));
        assertEquals("album", error.getStringExtra(EXTRA_PLAYLIST_ID));
        // A request after it has run shows that the expansion sent no second error.
        run(request("SAVE").putExtra(EXTRA_FILENAME, "list.json"), "PLAYLIST_SAVED");
        // await removed the first ERROR, so any ERROR still kept would be a second one.
        assertFalse(host.broadcasts.stream().anyMatch(intent -> broadcast("ERROR").equals(intent.getAction())));
    }

    @Test
    public void statusHelpersReportTheStoredStatus() {
        ContextWrapper context = host.app;
        assertEquals(PlaylistStatus.UNKNOWN, status(context));
        for (PlaylistStatus stored : new PlaylistStatus[] {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING,
                PlaylistStatus.SAVING, PlaylistStatus.SAVED}) {
            // commit writes synchronously, so the next read sees the stored status.
            context.getSharedPreferences(prefsName(), Context.MODE_PRIVATE).edit()
                    .putString("STATUS", stored.name()).commit();
            assertEquals(stored, status(context));
            // EXPANDING is expected to count as both loading and saving.
            assertEquals(stored == PlaylistStatus.EXPANDING, isExpanding(context));
            assertEquals(stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING,
                    isLoadingOrExpanding(context));
            assertEquals(stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING,
                    isSavingOrExpanding(context));
        }
    }
}
