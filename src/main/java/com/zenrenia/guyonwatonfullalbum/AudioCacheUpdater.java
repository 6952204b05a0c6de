/*
 * Records a finished download on the IntentService worker thread. It uses the map registered for
 * the named file, or reads it from that file, or starts an empty map when there is no file. It
 * then sets the key's path, downloadable flag and DOWNLOADED status and writes the whole map back
 * with AudioCacheSaver.write. The outcome is broadcast as PREFIX_BROADCAST plus SAVED or ERROR.
 */
package com.zenrenia.guyonwatonfullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks EXTRA_KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * need not be the current one, saves that file and answers SAVED or ERROR with the request's
 * extras. It is in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String PREFIX_BROADCAST = "com.zenrenia.guyonwatonfullalbum.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        String filename = intent.getStringExtra("com.zenrenia.guyonwatonfullalbum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Registered under the file's name, as AudioCacheLoader does after a load. A read
                // that fails for any reason other than a missing file skips this and answers
                // ERROR.
                AudioCacheService.registerCache(filename, map);
            }
            map.setPath(key, intent.getStringExtra("com.zenrenia.guyonwatonfullalbum.extra.PATH"));
            map.setDownloadable(key, true);
            // Status is set last, so a status listener on a registered map sees the path and the
            // downloadable flag already set.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX_BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
