/*
 * Runs playlist jobs for the player on an IntentService worker thread. LOAD reads a saved playlist
 * and accepts it if it is young enough. EXPAND builds a playlist from four string-array resources
 * and may save it. SAVE writes the current playlist. Each step records a PlaylistStatus both in a
 * field and in SharedPreferences and ends with a local broadcast carrying the filename, the
 * playlist ID or the status. The current playlist is a static field that the broadcast helpers set
 * before sending. CANCEL is handled in onStartCommand on the main thread: it sets volatile flags
 * that the worker checks after its job returns, and it stops the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_PlaylistManager extends IntentService {
    /**
     * Useful PlaylistManager-specific constants.
     *
     */
    public static class PlaylistManagerConstants {
        // The name of the SharedPreferences in which the PlaylistManager's status is remembered.
        public static final String PREFS_NAME = "com.exampledev.guyonwatonfullalbum.Audioplayer_1618734977_9563d946a9.PlaylistManager";

        // The name of SharedPreferences entries for values associated with the PlaylistManager's
        // state.
        public static final String STATUS = "STATUS";


        /**
         * Computed in int before widening to long: 1000 * 60 * 60 * 24 = 86,400,000 ms, well under
         * Integer.MAX_VALUE, so it does not overflow.
         */
        public static final long DEFAULT_MAX_AGE_OF_CACHED_PLAYLIST_MILLISECS = 1000 * 60 * 60 * 24;  // 24 hours
    }

    /**
     * Constants for the PlaylistManager's intent actions and extra tags.
     *
     */
    public static class ActionsAndExtras {
        /**
         * onHandleIntent compares actions with equals against these full strings, so any other
         * action is ignored, and CANCEL is acted on in onStartCommand instead.
         */
        public static final String PREFIX_ACTION = "com.exampledev.guyonwatonfullalbum.Audioplayer_1618734977_9563d946a9.PlaylistManager.action.";
        public static final String ACTION_LOAD = PREFIX_ACTION + "LOAD";
        /**
         * EXPAND expects the four resource ID extras and works on the current playlist, which must
         * be set beforehand.
         */
        public static final String ACTION_EXPAND = PREFIX_ACTION + "EXPAND";
        /**
         * SAVE writes the current playlist to the file named by EXTRA_FILENAME.
         */
        public static final String ACTION_SAVE = PREFIX_ACTION + "SAVE";
        public static final String ACTION_CANCEL = PREFIX_ACTION + "CANCEL";

        /**
         * Extra keys use their own prefix, not PREFIX_ACTION, so senders and receivers must use
         * these constants rather than building keys by hand.
         */
        public static final String PREFIX_EXTRA = "com.exampledev.guyonwatonfullalbum.PlaylistManager.extra.";
        /**
         * Names the file for LOAD and SAVE and for EXPAND's optional save. It is echoed back in
         * the loaded, not-loaded and saved broadcasts and in load and save errors.
         */
        public static final String EXTRA_FILENAME = PREFIX_EXTRA + "FILENAME";
        /**
         * Read with getLongExtra, so it must be put as a long, as createLoadIntent does with 0L.
         */
        public static final String EXTRA_MAX_AGE_MILLISECS = PREFIX_EXTRA + "MAX_AGE_MILLISECS";
        /**
         * These four carry string-array resource IDs, which EXPAND reads with getIntExtra and a
         * default of 0.
         */
        public static final String EXTRA_FILES_RES_ID = PREFIX_EXTRA + "FILES_RES_ID";
        public static final String EXTRA_TITLES_RES_ID = PREFIX_EXTRA + "TITLES_RES_ID";
        public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX_EXTRA + "DESCRIPTIONS_RES_ID";
        public static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX_EXTRA + "TRACK_TYPES_RES_ID";
        /**
         * Only honoured when the filename extra is not the empty string.
         */
        public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX_EXTRA + "SAVE_AFTER_EXPANDING";
        /**
         * Carries status.name() on not-loaded and error broadcasts; PlaylistStatus.valueOf turns
         * it back into the constant.
         */
        public static final String EXTRA_STATUS = PREFIX_EXTRA + "STATUS";
        public static final String EXTRA_PLAYLIST_ID = PREFIX_EXTRA + "PLAYLIST_ID";
    }

    /**
     * Types of broadcasts emitted by the PlaylistManager.
     */
    public static class BroadcastEvents {
        public static final String PREFIX_BROADCAST = "com.exampledev.guyonwatonfullalbum.Audioplayer_1618734977_9563d946a9.PlaylistManager.broadcast.";
        /**
         * LOADED and EXPANDED are sent only after the playlist has been made current. NOT_LOADED
         * and ERROR carry the status, and SAVED carries only the filename.
         */
        public static final String EVENT_PLAYLIST_LOADED = PREFIX_BROADCAST + "PLAYLIST_LOADED";
        public static final String EVENT_PLAYLIST_NOT_LOADED = PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
        public static final String EVENT_PLAYLIST_EXPANDED = PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
        public static final String EVENT_PLAYLIST_SAVED = PREFIX_BROADCAST + "PLAYLIST_SAVED";
        public static final String EVENT_ERROR = PREFIX_BROADCAST + "ERROR";
    }

    /**
     * Playlist that the playlist manager was most recently asked to load, expand, or save.
     */
    static private Playlist currentPlaylist;

    /**
     * Current status
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Object used to expand the playlist
     */
    volatile private Playlist.PlaylistExpander expander;

    /**
     * Is the action cancelled?
     */
    volatile private boolean cancelled;

    /**
     * Object used to load a playlist from, or save it to, a file.
     */
    volatile private Playlist.PlaylistLoader loader;

    /**
     * Broadcast manager for communicating with the PlaylistManager's consumers.
     */
    private LocalBroadcastManager broadcastManager;


        /**
         * Creates an intent for loading a playlist from the given file, accepting a cached
         * playlist of any age.
         *
         * @param context
         * @param filename
         */
    static Intent createLoadIntent(Context context, String filename) {
        // An age of 0 means no limit in loadPlaylist, so this intent accepts a cached playlist
        // however old it is. The 24-hour default applies only when the extra is absent.
        Intent intent = new Intent(ActionsAndExtras.ACTION_LOAD, null,
            context, Audioplayer_PlaylistManager.class);
        // A null or empty filename makes the load job answer ERROR_LOADING.
        intent.putExtra(ActionsAndExtras.EXTRA_FILENAME, filename);
        intent.putExtra(ActionsAndExtras.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The prefix shared by the PlaylistManager's action and broadcast names.
     * @return  The prefix string.
     */
    public static String getActionPrefix() {
        // PREFIX_ACTION and PREFIX_BROADCAST both start with this string, so the three must be
        // changed together.
        return "com.exampledev.guyonwatonfullalbum.Audioplayer_1618734977_9563d946a9.PlaylistManager.";
    }

    /**
     * Stores the supplied Playlist as the one that the PlaylistManager supplies to any clients
     * that ask it for access to its playlist.
     * @param playlist  The new Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist is shared by every instance of the service and outlives
        // onDestroy for as long as the process lives.
        currentPlaylist = playlist;
    }

    /**
     * Returns the Playlist associated with the PlaylistManager.
     * @return  The playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Null until a load, an expansion or setCurrentPlaylist sets it.
        return currentPlaylist;
    }

    /**
     * Returns the current status of the PlaylistManager, as saved in its SharedPreferences.
     * @param context  The ContextWrapper acting as a proxy for the Context that can access the
     *                 SharedPreferences associated with the PlaylistManager.
     * @return  The status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the persisted status, so other components can query it even when the service is
        // not running. The stored string must be a PlaylistStatus constant name, because valueOf
        // throws IllegalArgumentException for any other value.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The stored value outlives the process, so after the process dies in the middle of a job,
        // this still reads that job's status until the next setStatus.
        SharedPreferences prefs = context.getSharedPreferences(
            PlaylistManagerConstants.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Without the entry the result stays UNKNOWN and nothing is parsed.
            if (prefs.contains(PlaylistManagerConstants.STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PlaylistManagerConstants.STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Checks whether the PlaylistManager is performing an expansion.
     * @param context  The ContextWrapper acting as a proxy for the Context that can access the
     *                 SharedPreferences associated with the PlaylistManager.
     * @return  True if yes, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads SharedPreferences on every call, so it sees the status committed by whichever
        // service instance ran last.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the PlaylistManager is either loading or performing an expansion.
     * @param context  The ContextWrapper acting as a proxy for the Context that can access the
     *                 SharedPreferences associated with the PlaylistManager.
     * @return  True if yes, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // True only while a load or expansion has started and has not yet stored its outcome
        // status.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether the PlaylistManager is either saving a playlist, or in the midst of
     * expanding one.
     * @param context  The ContextWrapper acting as a proxy for the Context that can access the
     *                 SharedPreferences associated with the PlaylistManager.
     * @return  True if yes, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving because an expand request may end with a save on the same
        // worker thread.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService gives this name to its worker thread.
     */
    public Audioplayer_PlaylistManager() {
        super("Audioplayer_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here. onHandleIntent runs only after onCreate, and every broadcast helper
        // dereferences this field.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is in the middle of saving is left alone, so a write in progress is not
        // cut short by the service stopping.
        if (status != PlaylistStatus.SAVING && (loader != null) &&
                (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        // IntentService.onDestroy quits the worker's looper, so intents still queued are dropped
        // rather than handled.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time and in arrival order. The
        // intent can be null when the system restarts the service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ActionsAndExtras.ACTION_LOAD.equals(action)) {
                // Set before the work starts so that isLoadingOrExpanding reports true while the
                // load is running.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(ActionsAndExtras.EXTRA_FILENAME);
                long maxCachedFileAgeMillisecs = intent.getLongExtra(
                    ActionsAndExtras.EXTRA_MAX_AGE_MILLISECS,
                    PlaylistManagerConstants.DEFAULT_MAX_AGE_OF_CACHED_PLAYLIST_MILLISECS);
                // The stored status goes from LOADING straight to ERROR_LOADING. The error
                // broadcast leaves out a null filename but carries an empty one.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist stores FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, or
                    // nothing when its loader was cancelled, and it returns null in every case but
                    // FRESH.
                    Playlist playlist = loadPlaylist(filename, maxCachedFileAgeMillisecs);
                    // These fields are set from the main thread in onStartCommand, which is why
                    // they are volatile. && binds tighter than ||. Once cancelled is set, it stays
                    // set for the rest of this instance, so queued intents are also reported as
                    // cancelled.
                    if (cancelled || (loader != null) && loader.isCancelled() ||
                            (expander != null) && expander.isCancelled()) {
                        // This overrides whatever status loadPlaylist stored, so even a FRESH load
                        // is reported as cancelled and is not made current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers stale, not found and loader-error cases.
                        // loadPlaylist has already stored the status, and the status is sent with
                        // the broadcast.
                        if (playlist == null) {
                            // The player screen answers this event by asking for an expansion.
                            broadcastPlaylistNotLoaded(filename);
                        } else {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                    }
                }
            } else if (ActionsAndExtras.ACTION_EXPAND.equals(action)) {
                // From here until the job stores an outcome, isExpanding and isSavingOrExpanding
                // read true.
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a setCurrentPlaylist call made during expansion cannot
                // swap the playlist under this job.
                Playlist playlist = currentPlaylist;
                // The current playlist supplies the ID and title the expander starts from, and the
                // artist, genre, album and artwork it copies.
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing extra yields 0. Resource ID 0 is never valid, so getStringArray
                    // would throw Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(ActionsAndExtras.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(ActionsAndExtras.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(ActionsAndExtras.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(ActionsAndExtras.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveToFilename = intent.getStringExtra(ActionsAndExtras.EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so save can be true here.
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(saveToFilename) &&
                            intent.getBooleanExtra(ActionsAndExtras.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    // Checks for a cancel that arrived before expansion started. A cancel that
                    // arrives during expansion is detected through the expander below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        // Returns before expandPlaylist is called, so a cancel that came first
                        // never starts the resource reads.
                        return;
                    } else {
                        expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // Checked before the result, so a cancel during expansion is reported as
                    // CANCELLED_EXPANDING even when a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // setStatus commits before the broadcast is sent, so a receiver calling
                        // readStatus sees EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Also makes expandedPlaylist the current playlist. This happens before
                        // the optional save, so the save and the current playlist match.
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // The expanded playlist is already current and announced, so a failed save
                        // below does not undo the expansion; it only adds an error broadcast.
                        if (save) {
                            // Status moves from EXPANDED to SAVING to SAVED or ERROR_SAVING, all
                            // on this worker thread.
                            savePlaylist(expandedPlaylist, saveToFilename);
                        }
                    } else {
                        // expandPlaylist returned null, which happens when resources or the
                        // playlist are missing or when the expander yields no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is no ID to report, so the error carries
                    // only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ActionsAndExtras.ACTION_SAVE.equals(action)) {
                // Set here too, so the status reads SAVING from the start of the job even when
                // savePlaylist rejects the input and stores ERROR_SAVING straight away.
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or expanded yet, currentPlaylist is null and the
                // result is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(ActionsAndExtras.EXTRA_FILENAME));
            } else if(ActionsAndExtras.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread right away, while onHandleIntent would reach a
        // cancel only after the current job finishes. super still queues the cancel intent, where
        // it does nothing.
        if (intent != null && ActionsAndExtras.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            // Only a loader that already exists is marked; together with cancelled, this makes a
            // load in progress report CANCELLED_LOADING.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stops the service regardless of pending intents, which leads to onDestroy.
            stopSelf();
        }
        // This class never calls setIntentRedelivery, so IntentService returns START_NOT_STICKY,
        // and intents lost when the process is killed are not redelivered.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist file using a PlaylistLoader.
     * @param filename  The filename of the playlist file.
     * @param maxCachedFileAgeMillisecs  The age beyond which the cached playlist counts as stale;
     *                                   zero or less means no limit.
     * @return  The playlist, or null if unavailable.
     */
    private Playlist loadPlaylist(String filename, long maxCachedFileAgeMillisecs) {
        Playlist playlist = null;
        // Stored in a field so that onStartCommand and onDestroy can cancel it from the main
        // thread.
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before load, so time spent reading is not counted toward the cache age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // On cancel no status is set here; the caller sets CANCELLED_LOADING.
            if (loader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            } else if (!loader.isCancelled()) {
                // A negative age, meaning a timestamp in the future, counts as stale unless
                // there is no limit. Example: with the 86,400,000 ms limit, a cache written
                // 90,000,000 ms ago is STALE.
                long cacheAge = now - loader.timestamp;
                // Example: with a limit of 0, even a timestamp in the future is accepted. With the
                // default limit, a cache written 3,600,000 ms ago is one hour old and is FRESH.
                if (maxCachedFileAgeMillisecs <= 0 ||
                        cacheAge >= 0 && cacheAge <= maxCachedFileAgeMillisecs) {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Handed to AudioService only on success; STALE and error outcomes leave its
                    // playlist as it was.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // A STALE cache is reported as not loaded, and the player screen answers that
                    // with an expansion that overwrites the file.
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // Caught before the general IOException, so a missing file becomes NOT_FOUND rather
            // than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Uses a PlaylistExpander to turn a playlist with just the list of files and
     * minimal metadata into one with a tracklist that includes the track metadata.
     * @param playlist  The playlist to expand.
     * @param filesResId  The resource ID that identifies the files listed in the playlist.
     * @param titlesResId  The resource ID that identifies the titles listed in the playlist.
     * @param descriptionsResId  The resource ID that identifies the descriptions listed
     *                           in the playlist.
     * @param trackTypesResId  The resource ID that identifies the track types listed in the
     *                           playlist.
     * @return  The expanded playlist, or null if it could not be expanded.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId,
            int descriptionsResId, int trackTypesResId) {
        Resources resources = getResources();
        if (resources != null && playlist != null) {
            // Stored in a field so that a cancel or onDestroy on the main thread can stop it.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The remaining metadata is copied over so that the expanded playlist keeps it.
            expander.artist = playlist.artist;
            expander.genre = playlist.genre;
            expander.album = playlist.album;
            expander.artwork = playlist.artwork;
            // The four arrays are passed in the order files, titles, descriptions, track types,
            // and the returned playlist replaces the input for the caller.
            playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
        } else {
            playlist = null;
        }

        return playlist;
    }

    /**
     * Saves a playlist to a file using a PlaylistLoader.
     * @param playlist  The playlist to save.
     * @param filename  The name of the file that the playlist will be saved to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Both null and empty filenames are rejected, and the rejection is broadcast as an error.
        if (playlist == null || filename == null || "".equals(filename)) {
            // The error broadcast carries the filename only when it is not null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so onDestroy checks this loader. onDestroy does not cancel it
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                // SAVED is stored only after save returns without an exception.
                setStatus(PlaylistStatus.SAVED);
                // The saved broadcast carries the filename but not the playlist ID.
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets and stores the current status of the PlaylistManager.
     * @param status  The status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds this instance's broadcasts, and the preference feeds the static
        // readStatus callers.
        this.status = status;
        saveStatus(PlaylistManagerConstants.STATUS, status);
    }

    /**
     * Broadcast when saving a playlist.
     * @param filename  The file that playlist was saved to.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BroadcastEvents.EVENT_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ActionsAndExtras.EXTRA_FILENAME, filename);
        // LocalBroadcastManager.sendBroadcast queues delivery to receivers on the main thread and
        // returns at once, so the worker carries on before any receiver has reacted.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast when loading a playlist.
     * @param filename  The file that playlist was loaded from.
     * @param playlist  The playlist.
     */
    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        // A null playlist sends nothing; onHandleIntent calls this only with a non-null playlist.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BroadcastEvents.EVENT_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver calling getCurrentPlaylist gets this playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(ActionsAndExtras.EXTRA_FILENAME, filename);
            intent.putExtra(ActionsAndExtras.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    /**
     * Broadcast when a playlist could not be loaded.
     * @param filename  The file that playlist was to be loaded from.
     *
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        // Sent alike for STALE, NOT_FOUND and ERROR_LOADING, since loadPlaylist returns null for
        // all three.
        Intent intent = new Intent();
        intent.setAction(BroadcastEvents.EVENT_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(ActionsAndExtras.EXTRA_STATUS, status.name());
        intent.putExtra(ActionsAndExtras.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }
    /**
     * Broadcast when expanding a playlist.
     * @param playlist  The playlist.
     */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        // Unlike the loaded broadcast, this one carries no filename, even when a save follows.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BroadcastEvents.EVENT_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(ActionsAndExtras.EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Broadcasts an error, passing along the PlaylistManager's current status as a String
     * representation of its PlaylistStatus enum.
     *
     * @param filename  The filename of the playlist, if available.
     * @param playlistId  The ID of the playlist, if available.
     */
    private void broadcastError(final String filename, final String playlistId) {
        // Used for every failure and cancel of a load, an expansion or a save.
        Intent intent = new Intent();
        intent.setAction(BroadcastEvents.EVENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it stands at send time, so setStatus must be called before this.
        intent.putExtra(ActionsAndExtras.EXTRA_STATUS, status.name());
        // Absent values are left out rather than stored as null, so receivers see the same null
        // from getStringExtra in both cases.
        if (filename != null) {
            intent.putExtra(ActionsAndExtras.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(ActionsAndExtras.EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores the current status.
     * @param key  The key.
     * @param value  The value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                PlaylistManagerConstants.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // name() is the form readStatus turns back into a constant with valueOf; the key
                // is always STATUS, as setStatus passes it.
                editor.putString(key, value.name());
                // commit writes synchronously, which is acceptable because setStatus runs on the
                // worker thread. Its boolean result is not checked.
                editor.commit();
            }
        }
    }
}
