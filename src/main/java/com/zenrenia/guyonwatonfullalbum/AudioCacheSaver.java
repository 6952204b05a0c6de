/*
 * Writes a registered AudioCacheMap to the app's private storage on the IntentService worker
 * thread and holds a foreground notification while it does. It then broadcasts PREFIX_BROADCAST
 * plus SAVED or ERROR, with the request's extras attached. write produces the JSON that
 * AudioCacheLoader.read parses: one object per URI with the same five keys. startForeground is
 * shared with AudioCacheUpdater.
 */
package com.zenrenia.guyonwatonfullalbum;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's private file of that name and
 * answers SAVED or ERROR. It is in the foreground while it writes.
 */
public class AudioCacheSaver extends IntentService {
    public static final String PREFIX_BROADCAST = "com.zenrenia.guyonwatonfullalbum.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this, R.id.audio_cache_saver_notification);
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Stays ERROR unless write returns normally, so a name with no registered map and a failed
        // write both answer ERROR.
        String result = "ERROR";
        try {
            if (map != null) {
                write(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // Passing true also removes the notification. This runs after the try, for SAVED and ERROR
        // alike.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX_BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    /**
     * Puts the service in the foreground with a notification on AudioCacheService's channel.
     */
    static void startForeground(Service service, int notificationId) {
        // The notification ID is passed in so that the saver and the updater each use their own.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .build());
    }

    /**
     * Holds the map's lock until the file is written, so that two writers of one map's file can't
     * interleave and the file always ends with the map's latest state.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        synchronized (map) {
            JSONObject json = new JSONObject();
            // Iterating entrySet is not an access, so saving leaves the eviction order unchanged.
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                // Key names and value types must match those read expects; status is stored by
                // name() so that valueOf can restore it there.
                json.put(entry.getKey(), new JSONObject()
                        .put("path", item.path)
                        .put("status", item.status.name())
                        .put("statusDetail", item.statusDetail)
                        .put("progress", item.progress)
                        .put("downloadable", item.downloadable));
            }
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }
}
