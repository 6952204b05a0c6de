/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, while
 * cancel requests are handled in onStartCommand on the main thread so they reach work already
 * running. Load reads a playlist file through a PlaylistLoader, drops it when older than a given
 * age, and publishes it as the static current playlist. Expand builds a new playlist from the
 * current one plus four resource string arrays and can then save it, and save writes the current
 * playlist out. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, where the static query helpers read it. Outcomes go out as local broadcasts
 * carrying filename, playlist id or status extras, and AudioService is told about loaded and
 * expanded playlists.
 */
package com.zenrenia.guyonwatonfullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the playlist for an application.
 *
 * The service loads a playlist from a file, expands the loaded playlist with the track data
 * found in the resources and saves it back to a file. Every result is reported through a
 * local broadcast, and the current status is kept in the shared preferences.
 */
public class Audioplayer_Service_PlaylistManager extends IntentService {

    /**
     * Request actions and broadcast actions all begin with ACTION_PREFIX, which getActionPrefix
     * returns.
     */
    public static final String ACTION_PREFIX = "com.exampledev.guyonwatonfullalbum.Audioplayer_1618734939_610347a991.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extra keys used both in request intents and in the broadcasts sent back; STATUS_EXTRA
     * carries the name of a PlaylistStatus constant.
     */
    public static final String FILENAME_EXTRA = "com.exampledev.guyonwatonfullalbum.PlaylistManager.extra.FILENAME";
    public static final String STATUS_EXTRA = "com.exampledev.guyonwatonfullalbum.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID_EXTRA = "com.exampledev.guyonwatonfullalbum.PlaylistManager.extra.PLAYLIST_ID";
    public static final String SAVE_AFTER_EXPANDING = "com.exampledev.guyonwatonfullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A long in milliseconds; a value of zero or less turns off the staleness check in load.
     */
    public static final String MAX_AGE_MILLISECS = "com.exampledev.guyonwatonfullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of string arrays read by ACTION_EXPAND; each one defaults to 0 when the intent
     * does not carry it.
     */
    public static final String FILES_RES_ID_EXTRA = "com.exampledev.guyonwatonfullalbum.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.exampledev.guyonwatonfullalbum.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.exampledev.guyonwatonfullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.exampledev.guyonwatonfullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Name of the shared preferences file that holds the status under STATUS_KEY.
     */
    public static final String PREFS_NAME = "com.exampledev.guyonwatonfullalbum.Audioplayer_1618734939_610347a991.PlaylistManager";

    protected static final String STATUS_KEY = "STATUS";

    /**
     * These fields are written on the worker thread in onHandleIntent and read or changed on the
     * main thread in onStartCommand and onDestroy, hence volatile; status mirrors the last value
     * passed to setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, so broadcasts can only be sent once the service has been created.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Stores the current playlist here, as a static value, so that it can be found
     * by various objects.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Builds a load request with a max age of 0, so the file is accepted however old it is;
     * without that extra, onHandleIntent would fall back to the default max age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_Service_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist read from filename, or null when it was cancelled, stale, missing or
     * unreadable. If the loader stops on its own cancel, status is not changed here and stays
     * whatever the caller set.
     */
    private Playlist load(final String filename, final long maxAgeMillisecs) {
        // A new loader for each call is kept in the field so onStartCommand and onDestroy can
        // cancel it while it reads.
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;

        try {
            // The time is taken before load so that the age is measured from when loading began.
            final long startLoadingTime = System.currentTimeMillis();
            loader.load(this, filename);

            // An error stores ERROR_LOADING; a cancel leaves status at LOADING, and onHandleIntent
            // then sees the cancelled loader and stores CANCELLED_LOADING.
            if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasError()) return null;

            // Playlist is stale if it is older than maxAgeMillisecs.
            final long age = startLoadingTime - loader.timestamp;
            // Example: loading starts at 10000, the file's timestamp is 4000, so age is 6000; with
            // a max age of 5000 the result is STALE. A negative age means a timestamp after the
            // start and is also treated as stale.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // AudioService is notified only after status is FRESH, so anything it triggers that
            // reads the status sees the new value.
            loadedPlaylist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loadedPlaylist);
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it is caught first to report NOT_FOUND
            // instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Still null unless the error, cancel and age checks all passed and createPlaylist
        // returned.
        return loadedPlaylist;
    }

    /**
     * Writes playlist through a PlaylistLoader that wraps it, and ends with either SAVED and a
     * saved broadcast or ERROR_SAVING and an error broadcast that carries whatever filename was
     * given.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Sanity checks
        if (playlist == null || filename == null || "".equals(filename)) {
            // The status is set before broadcastError because that method reads the status field
            // for its STATUS_EXTRA.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is stored before the write, so isSavingOrExpanding reports true and onDestroy
        // leaves the write to finish.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Shared across instances and other classes; it is replaced after a successful load or expand
     * and read by expand and save.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    private void broadcastSaved(final String filename) {
        // Broadcast that the playlist is saved
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null filename or playlistId is left out of the intent, so receivers get only the extras
     * that apply.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Broadcast that a playlist operation failed.
        final Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // reads the new value.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field, which broadcastError and onDestroy read, in step with the stored value that
     * the static helpers read.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS_KEY, newStatus);
    }

    /**
     * Reads from preferences rather than from a service instance, so any component with a context
     * can query it; the result is UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        if (settings != null && settings.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_Service_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Audioplayer_Service_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a running load, but let a running save finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so a missing or empty filename
                // moves it straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Callers that omit the extra get the default max age from the constants class.
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS,
                        Audioplayer_PlaylistManager.PlaylistManagerConstants.DEFAULT_MAX_AGE_OF_CACHED_PLAYLIST_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = load(filename, maxAgeMillisecs);

                // A cancel from onStartCommand or onDestroy may arrive while load runs; any
                // cancelled flag wins here over the load result, even when a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Broadcast that the playlist is loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast is sent, so a receiver
                    // that calls getCurrentPlaylist sees the new one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // Broadcast that the playlist could not be loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored before the source check, so a missing current playlist moves
                // it straight to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist sourcePlaylist = getCurrentPlaylist();

                if (sourcePlaylist == null) {
                    // The source playlist is not loaded, yet.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is kept so the cancel and error broadcasts below can name the source
                // playlist.
                final String playlistId = sourcePlaylist.id;
                final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A null filename passes this test; savePlaylist then stores ERROR_SAVING and
                // broadcasts an error after the expanded broadcast.
                final boolean savePlaylist = !"".equals(filename)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false); // should the playlist
                // be saved back to a file after expanding?

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // The expander takes the source playlist's id and title and copies its
                        // artist, description, album and artwork, while the track data comes from
                        // the four arrays.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.artist = sourcePlaylist.artist;
                        expander.description = sourcePlaylist.description;
                        expander.album = sourcePlaylist.album;
                        expander.artwork = sourcePlaylist.artwork;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                    }
                }

                // A cancel that reached the expander during expand wins here over any playlist it
                // returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // playlist stays null when getResources returned null or the expander produced no
                // playlist.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast that the playlist is expanded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Saving runs after the expanded broadcast is sent, so the saved or error
                    // broadcast for the file comes after it.
                    if (savePlaylist) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again, or ERROR_SAVING when the current playlist is
                // null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // cancel reaches the running loader or expander instead of waiting behind them. The cancel
        // intent is still passed on below and later reaches onHandleIntent, which does nothing
        // with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
