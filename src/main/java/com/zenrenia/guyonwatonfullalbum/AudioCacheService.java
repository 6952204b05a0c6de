/*
 * Keeps one current AudioCacheMap for a named cache file and runs downloads, saves and loads by
 * starting FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Requests come
 * in through onStartCommand actions or the AudioCacheController methods. Results come back as
 * local broadcasts to the four inner receivers, which update the map and send AudioCache.*
 * broadcasts of their own. A static registry maps cache file names to maps, so other components
 * can reach a map with getCache. Each started download takes a count on the foreground
 * notification; when the count returns to zero, any unsaved changes are saved and the notification
 * is removed.
 */
package com.zenrenia.guyonwatonfullalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service is both started, through the ACTION_* intents, and bound, through CacheBinder. Its
 * state is kept in instance fields that the receivers and controller methods share, apart from the
 * static registry.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Shared by every instance and null until the first registerCache call with a non-empty name.
     * Keys are cache file names, and the current map is registered under currentFile whenever it
     * is saved or replaced.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Handles the five FileDownloader results. Each branch acts only when the broadcast names the
     * current cache file or its URI is already in the current map, so downloads made for other
     * cache files never change the current map's statuses.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.zenrenia.guyonwatonfullalbum.extra.AUDIO_CACHE_FILENAME");
            // download() stamps AUDIO_CACHE_FILENAME with currentFile at start time. If the
            // current file changes while a download runs, its later broadcasts fail this test, and
            // they then act only through the cache.contains check. A missing filename counts as
            // not current.
            boolean isCurrentFile = (cacheFile != null && cacheFile.equals(currentFile));

            if ("com.zenrenia.guyonwatonfullalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                // Only handle URIs of the current cache file or known to the current cache.
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Marking the URI pending here means that the later DOWNLOADED, CANCELLED or
                    // ERROR broadcast for it will release the foreground count, even for a
                    // download this instance did not start. Adding a URI that is already pending
                    // leaves the set unchanged.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(fromUri);
                    // Passes the downloader's event on to the service's own listeners under
                    // BROADCAST_DOWNLOADING, keeping the same URI and target path.
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.zenrenia.guyonwatonfullalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // An empty URI ends handling here, so neither the map update nor the forwarding to
                // AudioCacheUpdater below takes place.
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    return;
                }

                // Only handle URIs of the current cache file or known to the current cache.
                if (isCurrentFile || cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The item is marked downloadable before its status changes to DOWNLOADED. The
                    // map carries the service's statusListener, which is the one place that stamps
                    // lastChangeMillis.
                    cache.setDownloadable(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                    // The PendingIntent comes from the one passed to download(), so playback can
                    // start as soon as the file is in place. A cancelled PendingIntent is ignored
                    // and handling goes on.
                    if (intent.getBooleanExtra("com.zenrenia.guyonwatonfullalbum.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.zenrenia.guyonwatonfullalbum.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored: the pending intent was cancelled.
                            }
                        }
                    }

                    // Only release the foreground state for the current file
                    // or for a pending download.
                    boolean shouldStopService = (isCurrentFile || isPending(fromUri));
                    // shouldStopService has to be computed above, before this removal, because
                    // isPending(fromUri) returns false once the URI is gone from the set.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            // An empty set goes back to null. isPending treats null as "nothing
                            // pending", and addPending makes a new ArraySet on the next add.
                            pendingDownloads = null;
                        }
                    }

                    // Listeners get DOWNLOADED before stopForegroundNotification can bring the
                    // count to zero and start a save of the current map.
                    broadcastDownloaded(fromUri, toPath);

                    if (shouldStopService) {
                        stopForegroundNotification();
                    }
                }

                // This runs as well as the branch above when the URI is in the current map but the
                // broadcast names a different cache file. In that case both the current map and
                // the named file get the result.
                if (!isCurrentFile) {
                    // Cache files other than the current one are updated by the AudioCacheUpdater.
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // All three strings must be non-empty. A broadcast with no cache filename or
                    // no target path is not forwarded. fromUri was already checked at the top of
                    // this branch.
                    if ((cacheFile != null) && (cacheFile.length() > 0)
                            && (fromUri != null) && (fromUri.length() > 0)
                            && (toPath != null) && (toPath.length() > 0)) {
                        Intent updaterIntent = new Intent("com.zenrenia.guyonwatonfullalbum.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // Every original extra is copied, including AUTOPLAY and AUTOPLAY_INTENT.
                        // The updater's own keys are then written on top of the copy.
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.zenrenia.guyonwatonfullalbum.extra.AUDIO_CACHE_FILENAME", cacheFile);
                        updaterIntent.putExtra(EXTRA_KEY, fromUri);
                        updaterIntent.putExtra("com.zenrenia.guyonwatonfullalbum.extra.PATH", toPath);
                        // The updater is started as a foreground service, so it can run while the
                        // app is in the background on Android O and later.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                // Ends handling for DOWNLOADED. The other branches do not return, but their action
                // strings differ, so at most one of them can match anyway.
                return;
            }

            if ("com.zenrenia.guyonwatonfullalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Only handle URIs of the current cache file or known to the current cache.
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cache.contains(fromUri))) {
                    // Both counts default to 0 when the extra is missing.
                    long progressBytes = intent.getLongExtra("com.zenrenia.guyonwatonfullalbum.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.zenrenia.guyonwatonfullalbum.extra.TOTAL_BYTES", 0);

                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Shows only the last path part. For example, "/a/b/song.mp3" gives
                    // "song.mp3". "x\\y.mp3", which has no '/', falls back to the backslash and
                    // gives "y.mp3". A path with no separator is shown whole, and a null path
                    // shows "".
                    String filename = "";
                    if (filePath != null) {
                        filename = filePath; // In case we can't find a slash.
                        int pathSeparatorIndex = filePath.lastIndexOf('/');
                        if (pathSeparatorIndex < 0) {
                            pathSeparatorIndex = filePath.lastIndexOf('\\');
                        }
                        if (pathSeparatorIndex >= 0) {
                            filename = filePath.substring(pathSeparatorIndex + 1);
                        }
                    }
                    // The builder is shared with download(), which resets its text to "". The byte
                    // counts are cast to int, so values above 2147483647 wrap around.
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(filename)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build();
                    // Uses the same id as startForeground, so this replaces the one foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.zenrenia.guyonwatonfullalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Only handle URIs of the current cache file or known to the current cache.
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cache.contains(fromUri))) {
                    // The map always records the cancellation. The foreground count is released
                    // only if this download belongs to the current file or was pending here.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    // Only release the foreground state for the current file
                    // or for a pending download.
                    if (isCurrentFile || isPending(fromUri)) {
                        // Same cleanup as in DOWNLOADED: the URI leaves the pending set, and the
                        // set is reset to null when it becomes empty.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        stopForegroundNotification();
                    }
                }
            }

            if ("com.zenrenia.guyonwatonfullalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Only handle URIs of the current cache file or known to the current cache.
                if ((fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cache.contains(fromUri))) {
                    // The ERROR status is recorded before any broadcast goes out, so listeners
                    // that query the map see it.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As in broadcastErrorMessage; without a message, broadcastError sends an
                        // empty EXTRA_FILE.
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        errorIntent.putExtra(EXTRA_FILE, fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Only release the foreground state for the current file
                    // or for a pending download.
                    if (isCurrentFile || isPending(fromUri)) {
                        // The error path releases its pending entry and its foreground count in
                        // the same way as CANCELLED.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        stopForegroundNotification();
                    }
                }
            }
        }

    }

    /**
     * Handles results from AudioCacheUpdater, which writes a download into a cache file other than
     * the current one. It never touches the current map. It rebroadcasts SAVED as DOWNLOADED and
     * uses the pending set to decide whether to release the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenrenia.guyonwatonfullalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // Without a key there is nothing to report or release, so the whole SAVED branch
                // is skipped.
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }
                String path = intent.getStringExtra("com.zenrenia.guyonwatonfullalbum.extra.PATH");

                // Autoplay fires here as well, so a download finished for another cache file can
                // still start playback when its intent carried AUTOPLAY.
                if (intent.getBooleanExtra("com.zenrenia.guyonwatonfullalbum.extra.AUTOPLAY", false)) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.zenrenia.guyonwatonfullalbum.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignored: the pending intent was cancelled.
                        }
                    }
                }

                // Either way listeners get DOWNLOADED. Only a pending key also leaves the set and
                // gives back one foreground count, after the broadcast.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    stopForegroundNotification();
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.zenrenia.guyonwatonfullalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // A cancelled update sends nothing. It only frees the pending entry and the
                // foreground count when the key was pending.
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    stopForegroundNotification();
                }
            } else if ("com.zenrenia.guyonwatonfullalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                // An updater error is handled like a cancel: no broadcast, just pending and
                // foreground cleanup.
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    stopForegroundNotification();
                }
            }
        }
    }

    /**
     * Handles two kinds of load. Plain loads come from loadFile and are tracked by loadingFile.
     * Merge loads come from preloadFile, carry MERGE_AND_DELETE, and are not tracked by
     * loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenrenia.guyonwatonfullalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename == null) || (filename.length() <= 0)) {
                    return;
                }

                boolean merged = false;
                // A merge load for the current file itself is skipped. Otherwise the map
                // registered under the loaded name takes the current map's entries and becomes the
                // current map. After that the file is deleted and never preloaded again.
                if (intent.getBooleanExtra("com.zenrenia.guyonwatonfullalbum.extra.MERGE_AND_DELETE", false)) {
                    // Merge the loaded cache with the current one, then delete its file.
                    if (!filename.equals(currentFile)) {
                        AudioCacheMap previousCache = getCache(filename);
                        if (previousCache != null) {
                            previousCache.deleteListener = deleteListener;
                            previousCache.statusListener = statusListener;

                            // Merging is skipped when the loaded map already is the current map,
                            // or when there is no current map. The loaded map then replaces the
                            // current one and is registered under currentFile. registerCache
                            // ignores an empty currentFile.
                            if ((previousCache != cache) && (cache != null)) {
                                previousCache.merge(cache);
                            }
                            cache = previousCache;
                            registerCache(currentFile, cache);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The deletion runs on a FileDeleteTask, after this method
                            // returns.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            // The result of the deletion is ignored.
                            if (file.exists()) {
                                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onFinished(boolean success) {
                                    }
                                });
                                deleteTask.execute(path);
                            }

                            // The not-found mark makes preloadFile skip this name from now on.
                            // Removing the name from the registry means getCache(filename) returns
                            // null. filename differs from currentFile here, so the current map's
                            // entry stays.
                            markNotFound(AudioCacheService.this, filename);

                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }

                            merged = true;
                        }
                    }
                } else {
                    // A plain LOADED for any file other than the current one is ignored.
                    // setCurrentFile reuses the map registered under that name and merges the
                    // current map into it.
                    if (filename.equals(currentFile)) {
                        // If no map is registered, setCurrentFile makes a new one and calls
                        // loadFile(filename). That call does nothing, because loadingFile still
                        // equals filename until the line below clears it. Clearing it earlier
                        // would start the same load again.
                        setCurrentFile(filename, true);

                        if (filename.equals(queuedLoadFile)) {
                            queuedLoadFile = "";
                        }

                        // Stamping a change makes hasUnsavedChanges true, so the next
                        // saveIfChanged writes the merged content back to the file.
                        lastChangeMillis = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFile = "";
                    }
                }
                // A merge reports LOADED with the merged file's name, not with currentFile.
                if (merged) {
                    // The merged cache counts as changed.
                    lastChangeMillis = System.currentTimeMillis();

                    broadcastLoaded(filename);
                }
            } else if ("com.zenrenia.guyonwatonfullalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load in progress is reported cancelled. Merge loads never set
                // loadingFile, so their cancellations normally match nothing.
                if ((filename != null) && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.zenrenia.guyonwatonfullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file during preload is remembered so it is not asked for again. A
                // missing file during a plain load becomes a generic error, but only for the load
                // in progress. markNotFound ignores a null name.
                if (intent.getBooleanExtra("com.zenrenia.guyonwatonfullalbum.extra.MERGE_AND_DELETE", false)) {
                    // Mark the file so that it is not preloaded again.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.zenrenia.guyonwatonfullalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors during merge loads are dropped. For a plain load, only the file in
                // progress is reported, and loadingFile is then cleared so the same file can be
                // loaded again.
                if ((!intent.getBooleanExtra("com.zenrenia.guyonwatonfullalbum.extra.MERGE_AND_DELETE", false))
                        && (filename != null) && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Finishes a save only when the broadcast names savingFile. Any outcome clears savingFile and
     * starts the load held in queuedLoadFile, so loads asked for during a save run after it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zenrenia.guyonwatonfullalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFile)) {
                    // The changes stamped when the save started now count as saved; changes made
                    // while it ran stay unsaved.
                    lastSavedMillis = savingChangeMillis;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Clearing savingFile lets saveCache start another save of this file, which it
                    // refuses while the name matches.
                    savingFile = "";

                    // Start the load that was queued during the save.
                    if ((queuedLoadFile != null) && (queuedLoadFile.length() > 0)) {
                        // loadFile clears queuedLoadFile itself when the names match. The
                        // assignment below also covers the case where loadFile refuses because the
                        // same file is already loading.
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.zenrenia.guyonwatonfullalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    savingFile = "";

                    // Start the load that was queued during the save.
                    if ((queuedLoadFile != null) && (queuedLoadFile.length() > 0)) {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.zenrenia.guyonwatonfullalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && filename.equals(savingFile)) {
                    // lastSavedMillis is left unchanged on error, so hasUnsavedChanges stays true
                    // and the next saveIfChanged tries again.
                    broadcastError();

                    savingFile = "";

                    // Start the load that was queued during the save, despite errors.
                    if ((queuedLoadFile != null) && (queuedLoadFile.length() > 0)) {
                        loadFile(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * BROADCAST_* actions are sent through LocalBroadcastManager with CATEGORY_DEFAULT. ACTION_*
     * values are handled by onStartCommand. EXTRA_* values are the intent keys shared with the
     * helper services.
     */
    public static final String BROADCAST_SAVED = "com.zenrenia.guyonwatonfullalbum.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.zenrenia.guyonwatonfullalbum.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.zenrenia.guyonwatonfullalbum.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.zenrenia.guyonwatonfullalbum.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.zenrenia.guyonwatonfullalbum.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.zenrenia.guyonwatonfullalbum.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.zenrenia.guyonwatonfullalbum.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.zenrenia.guyonwatonfullalbum.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.zenrenia.guyonwatonfullalbum.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_START = "com.zenrenia.guyonwatonfullalbum.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.zenrenia.guyonwatonfullalbum.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.zenrenia.guyonwatonfullalbum.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.zenrenia.guyonwatonfullalbum.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.zenrenia.guyonwatonfullalbum.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.zenrenia.guyonwatonfullalbum.AudioCache.action.DELETE";
    public static final String EXTRA_FILENAME = "com.zenrenia.guyonwatonfullalbum.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.zenrenia.guyonwatonfullalbum.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_KEY = "com.zenrenia.guyonwatonfullalbum.extra.KEY";
    public static final String EXTRA_STATUS = "com.zenrenia.guyonwatonfullalbum.extra.STATUS";
    public static final String EXTRA_FILE = "com.zenrenia.guyonwatonfullalbum.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.zenrenia.guyonwatonfullalbum.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "com.zenrenia.guyonwatonfullalbum.extra.OVERWRITE";
    public static final String EXTRA_FROM_URI = "com.zenrenia.guyonwatonfullalbum.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.zenrenia.guyonwatonfullalbum.extra.TO_PATH";
    /**
     * Capacity given to every new AudioCacheMap, also returned by getDefaultCacheSize.
     */
    private static final int DEFAULT_NB_FILES = 1024;

    /**
     * A null or empty name is ignored. A null map removes the name from the registry. The registry
     * is created on first use, even when that first call is a removal.
     */
    public static void registerCache(String cacheFile, AudioCacheMap audioCache) {
        if ((cacheFile != null) && (cacheFile.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCache != null) {
                cacheMaps.put(cacheFile, audioCache);
            } else {
                cacheMaps.remove(cacheFile);
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for a name that was never
     * registered.
     */
    public static AudioCacheMap getCache(String cacheFile) {
        AudioCacheMap cacheToReturn = null;
        if ((cacheFile != null) && (cacheFile.length() > 0) && (cacheMaps != null)) {
            cacheToReturn = cacheMaps.get(cacheFile);
        }
        return cacheToReturn;
    }

    /**
     * Writes "notfound_" plus the name into the private "AudioCacheService" preferences, which
     * preloadFile reads. apply() stores the value asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Name of the cache file that the current map belongs to. "" means no file has been chosen
     * yet.
     */
    private String currentFile = "";

    /**
     * Created by the constructor, replaced by setCurrentFile and merge loads, and set to null in
     * onDestroy. Every controller method checks for null.
     */
    private AudioCacheMap cache;
    /**
     * Wall-clock stamps. lastChangeMillis moves on each status change and each load.
     * lastSavedMillis takes the value the save started from once that save succeeds.
     */
    private long lastChangeMillis;
    private long lastSavedMillis;
    /**
     * lastChangeMillis when the save in progress started.
     */
    private long savingChangeMillis;
    /**
     * Name of the save in progress, or "" when none is running. It is null until onCreate.
     */
    private String savingFile;
    /**
     * Name of the plain load in progress, or "". A second loadFile with the same name is ignored
     * while it is set.
     */
    private String loadingFile;

    /**
     * One count per startForegroundNotification call. stopForegroundNotification clamps it at
     * zero.
     */
    private int activeDownloads;

    /**
     * Built once and shared by download() and the progress updates. Each use sets its own content
     * text.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * A file to load once the running save ends. It is cleared when that load starts.
     */
    private String queuedLoadFile = "";
    /**
     * URIs whose downloads hold a foreground count. It is null rather than empty when no URI is
     * pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Set in onCreate. Every broadcast helper needs it.
     */
    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    static int getDefaultCacheSize() {
        return DEFAULT_NB_FILES;
    }

    /**
     * The set is created on first use. Set semantics keep each URI only once.
     */
    private void addPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Safe with a null set or a null URI; both give false.
     */
    final boolean isPending(String url) {
        return ((pendingDownloads != null) && (url != null) && (pendingDownloads.contains(url)));
    }

    /**
     * Example: a save starts at stamp 1000, and a status change at 1005 happens while it runs. On
     * SAVED, lastSavedMillis becomes 1000, and 1005 > 1000 keeps this true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeMillis > lastSavedMillis;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing, silent after the first alert, and shows no time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call uses the same id, so several downloads share one notification while the count
     * records how many hold it.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Takes back one startForegroundNotification; once none is left, saves any changes and
     * removes the notification. The count never goes below zero.
     */
    private void stopForegroundNotification() {
        activeDownloads--;
        // Example: two downloads raise the count to 2. The first to finish brings it to 1 and does
        // nothing more. The second brings it to 0, starts a save if anything changed, and removes
        // the notification.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Writes the current map to currentFile only when changes are newer than the last successful
     * save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFile, cache);
        }
    }

    /**
     * Attached to each map that becomes current. It stamps the change time, broadcasts
     * STATUS_CHANGE with the status name and path, and then passes the event to listener when one
     * is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String path, CacheItem.CacheStatus status) {
            lastChangeMillis = System.currentTimeMillis();

            Intent statusIntent = new Intent();
            statusIntent.setAction(BROADCAST_STATUS_CHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_STATUS, status.name());
            statusIntent.putExtra(EXTRA_FILE, path);
            broadcastManager.sendBroadcast(statusIntent);

            if (listener != null) {
                listener.onStatusChanged(path, status);
            }
        }
    };

    private void saveToFile(String file) {
        saveCache(file, cache);
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. Otherwise it
     * registers the map under the name, because the intent carries only the name. It also records
     * the change stamp that a successful save will mark as saved.
     */
    private void saveCache(String file, AudioCacheMap audioCacheMap) {
        if ((file != null) && (file.length() > 0) && (audioCacheMap != null)
                && !file.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(file, audioCacheMap);
            saveIntent.putExtra(EXTRA_FILENAME, file);
            // Starting a save under another name replaces savingFile, so SAVED from the earlier
            // save no longer matches and is ignored.
            savingFile = file;
            savingChangeMillis = lastChangeMillis;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Ignores empty names and a repeat of the load in progress. The loader's result comes back to
     * AudioCacheLoaderReceiver.
     */
    final void loadFile(String file) {
        if ((file != null) && (file.length() > 0) && !file.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, file);
            loadingFile = file;
            startService(loadIntent);

            // If we load the file that was queued, it is no longer queued.
            if (file.equals(queuedLoadFile)) {
                queuedLoadFile = "";
            }
        }
    }

    /**
     * With no registered map, a new empty map is made current, registered, and filled by a load of
     * the file. With a registered map, that map gets the listeners and becomes current, and the
     * old current map is merged in only when autoMerge is set.
     */
    private void setCurrentFile(String cacheFile, boolean autoMerge) {
        AudioCacheMap previousCache = getCache(cacheFile);

        // A registered map for this file is reused; the current map is merged
        // into it when asked.
        if (previousCache == null) {
            cache = new AudioCacheMap(DEFAULT_NB_FILES, deleteListener);
            cache.statusListener = statusListener;
            registerCache(cacheFile, cache);
            loadFile(cacheFile);
        } else {
            previousCache.deleteListener = deleteListener;
            previousCache.statusListener = statusListener;

            if (autoMerge && (cache != null) && (previousCache != cache)) {
                previousCache.merge(cache);
            }
            cache = previousCache;
        }

        currentFile = cacheFile;
    }

    /**
     * Turns the map's delete results into DELETED broadcasts, or into an error message that names
     * the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    final void broadcastCancelled(String file) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Sends ERROR with an empty EXTRA_FILE and no message, so listeners cannot tell which item
     * failed.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastLoaded(String file) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(BROADCAST_DELETED);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(EXTRA_FROM_URI, fromUri);
        deletedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }


    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent alreadyIntent = new Intent();
        alreadyIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyIntent.putExtra(EXTRA_FROM_URI, fromUri);
        alreadyIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(alreadyIntent);
    }

    final void broadcastErrorMessage(String key, String errorText) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorText);
        errorIntent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Instance field initializers run before this body, so deleteListener is already set.
     * statusListener is attached in onCreate.
     */
    public AudioCacheService() {
        currentFile = "";
        cache = new AudioCacheMap(DEFAULT_NB_FILES, deleteListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new CacheBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers are registered below and before any broadcast helper
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later, and startForeground there needs
        // the "audio_cache" channel used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the shared EMPTY map, is replaced so that listeners are never attached
        // to EMPTY.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(DEFAULT_NB_FILES, deleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered only once. Its field stays non-null until onDestroy, so a
        // second onCreate would not register a duplicate.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenrenia.guyonwatonfullalbum.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zenrenia.guyonwatonfullalbum.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.zenrenia.guyonwatonfullalbum.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zenrenia.guyonwatonfullalbum.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zenrenia.guyonwatonfullalbum.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenrenia.guyonwatonfullalbum.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.zenrenia.guyonwatonfullalbum.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.zenrenia.guyonwatonfullalbum.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenrenia.guyonwatonfullalbum.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.zenrenia.guyonwatonfullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.zenrenia.guyonwatonfullalbum.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.zenrenia.guyonwatonfullalbum.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zenrenia.guyonwatonfullalbum.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.zenrenia.guyonwatonfullalbum.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.zenrenia.guyonwatonfullalbum.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }

    }

    @Override
    public void onDestroy() {
        // All receivers are unregistered before the final save. That save still starts, since
        // savingFile was just cleared, but its result broadcast is no longer handled here.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            // Detaching the listeners stops the map, which may still be in the static registry,
            // from calling back into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind when a client binds again.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Starting the service is all that is needed.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to currentFile. If both are empty, saveCache does nothing.
            if (((file == null) || (file.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                file = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true.
            // Otherwise it always runs.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveToFile(file);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if (((file == null) || (file.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                file = currentFile;
            }
            // Uses the same fallback as a save. The loaded map becomes current only if the name
            // matches currentFile when LOADED arrives.
            loadFile(file);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Not handled.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            download(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra("com.zenrenia.guyonwatonfullalbum.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.zenrenia.guyonwatonfullalbum.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals(ACTION_DELETE)) {
            deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The system does not recreate the service after killing it unless start intents are still
        // waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Starts a merge load for a file that is not current and not marked not-found.
     * AudioCacheLoaderReceiver then merges the current map into the loaded one, makes it current,
     * and deletes its file.
     */
    @Override
    public final void preloadFile(String file) {
        if (file.length() > 0) {
            // Load the stored state of the file to merge it into the current cache.
            boolean mustLoad = true;

            // Skip files marked as not found.
            SharedPreferences preferences
                    = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                mustLoad = !preferences.getBoolean("notfound_" + file, false);
            }

            // The current file is not preloaded.
            if (mustLoad && (!file.equals(currentFile))) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, file);
                loadIntent.putExtra("com.zenrenia.guyonwatonfullalbum.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Same file: nothing changes. No current file yet: the file is adopted with autoMerge, so the
     * map built so far joins the one registered for it. Otherwise the old map is registered and
     * saved under its name, and the new file becomes current without merging.
     */
    @Override
    public final void setCurrentItem(String file) {
        if (file.length() > 0) {
            if (cache != null) {
                // Keep the current map registered and saved before switching files.
                if (!file.equals(currentFile)) {
                    if ((currentFile != null) && (currentFile.length() > 0)) {
                        registerCache(currentFile, cache);
                        saveToFile(currentFile);
                    } else {
                        setCurrentFile(file, true);
                        return;
                    }
                } else {
                    return;
                }
            }
            setCurrentFile(file, false);
        }
    }

    @Override
    public final String getCacheDirectory() {
        // Returns "" when there is no current map.
        String cacheDir = "";
        if (cache != null) {
            cacheDir = cache.getDirectory();
        }
        return cacheDir;
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        // Returns CacheItem.empty() when there is no current map, so callers never get null from
        // this method.
        CacheItem item = CacheItem.empty();
        if (cache != null) {
            item = cache.getItem(uri);
        }
        return item;
    }

    @Override
    public final boolean hasItem(String uri) {
        boolean hasItem = false;
        if (cache != null) {
            hasItem = cache.contains(uri);
        }
        return hasItem;
    }

    @Override
    public final boolean isItemCached(String uri) {
        // The answer comes from the map alone. download() also checks that the file still exists
        // before it trusts this.
        boolean isCached = false;
        if (cache != null) {
            isCached = cache.isCached(uri);
        }
        return isCached;
    }

    @Override
    public final String getItemPath(String uri) {
        String path = "";
        if (cache != null) {
            path = cache.getPath(uri);
        }
        return path;
    }

    @Override
    public final String getItemFileName(String uri) {
        String path = "";
        if (cache != null) {
            path = cache.getFileName(uri);
        }
        return path;
    }

    /**
     * Each setter passes the call to the current map and does nothing when there is none.
     */
    @Override
    public final void setItemProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setItemStatusDetail(String uri, int detail, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatusDetail(uri, detail, status);
        }
    }

    @Override
    public final void setItemDownloadable(String uri, boolean isDownloadable) {
        if (cache != null) {
            cache.setDownloadable(uri, isDownloadable);
        }
    }

    /**
     * Returns true at once for a URI already pending, without touching the count. The foreground
     * notification is started and counted before any other check; a path that starts no downloader
     * gives the count back.
     */
    @Override
    public final boolean download(String fromUri, boolean override, boolean play, PendingIntent playIntent) {
        // Example paths: a cached item whose file exists gets READY and ALREADY_IN_CACHE, returns
        // true, and gives the count back. A queued download returns true and keeps its count. No
        // network or an empty URI returns false and gives the count back.
        boolean success = false;

        if (isPending(fromUri)) {
            // A download is already underway; do not start another one.
            return true;
        }

        // Clears any file name left in the shared builder by the last progress update.
        Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);

        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // A cached entry whose file has gone missing falls through and is downloaded again.
            // override only skips this check.
            if (!override && cache.isCached(fromUri)) {
                String toPath = cache.getPath(fromUri);
                if (new File(toPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    success = true;
                }
                // Otherwise, the file is downloaded again.
            }
            // No network leaves success false and the URI not pending, so the count is given back
            // at the end.
            if (!success && NetworkChecker.isAvailable()) {
                success = true;
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                // Makes sure the cache directory exists before the downloader writes to it. The
                // result of mkdirs is not checked.
                new File(cache.getDirectory()).mkdirs();

                // The item's path is set to a temporary path first, and the downloader is given
                // that path read back from the map.
                String toPath = cache.getTempPath(fromUri);
                cache.setPath(fromUri, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                downloadIntent.putExtra("com.zenrenia.guyonwatonfullalbum.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.zenrenia.guyonwatonfullalbum.extra.AUTOPLAY", play);
                // The downloader echoes this name back in its broadcasts; FileDownloaderReceiver
                // uses it to tell current-file downloads from others.
                downloadIntent.putExtra("com.zenrenia.guyonwatonfullalbum.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.zenrenia.guyonwatonfullalbum.extra.TIMESTAMP", System.currentTimeMillis());

                if (playIntent != null) {
                    downloadIntent.putExtra("com.zenrenia.guyonwatonfullalbum.extra.AUTOPLAY_INTENT", playIntent);
                }
                // The downloader always gets OVERWRITE false, whatever override was.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> deniedMimeTypes = new ArrayList<String>();
                deniedMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.zenrenia.guyonwatonfullalbum.extra.UNACCEPTABLE_MIME_TYPES", deniedMimeTypes);
                startService(downloadIntent);

                // The URI is marked pending only after the downloader starts. The downloader's
                // broadcasts reach the receivers later, through the main thread.
                addPending(fromUri);
            }
        }

        // Releases the count taken above whenever this call did not leave the URI pending.
        if (!isPending(fromUri)) {
            stopForegroundNotification();
        }
        return success;
    }

    @Override
    public final boolean downloadDefault(String fromUri) {
        // No overwrite, no autoplay and no play intent.
        return download(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items get a cancel request. The foreground count is released
        // later, when the downloader's CANCELLED broadcast arrives.
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                Intent intent = new Intent("com.zenrenia.guyonwatonfullalbum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.zenrenia.guyonwatonfullalbum.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.zenrenia.guyonwatonfullalbum.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteItem(String uri) {
        boolean success = false;
        // Nothing is deleted without a current map, a URI and an available network. The result is
        // true for any cached URI, even when its path is empty.
        if ((cache != null) && (uri != null) && (uri.length() > 0) && NetworkChecker.isAvailable()) {
            if (cache.isCached(uri)) {
                success = true;
                final String fromUri = uri;
                final String path = cache.getPath(uri);
                // The map is captured here because the callback may run after the cache field has
                // been replaced or cleared.
                final AudioCacheMap itemCache = cache;
                if ((path != null) && (path.length() > 0)) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onFinished(boolean success) {
                                if (success) {
                                    // Runs after the task ends, perhaps after onDestroy has
                                    // cleared the cache field, so it uses the map that held the item.
                                    itemCache.setDownloadable(fromUri, false);
                                    itemCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // When the file is already gone, the item is marked not downloadable and
                        // READY at once, and no DELETED broadcast is sent.
                        cache.setDownloadable(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
            }
        }
        return success;
    }

    /**
     * Receives every status change after statusListener has broadcast it, when set.
     */
    private StatusListener listener;
}
