/*
 * Runs on the IntentService worker thread, one request at a time. It parses the named private JSON
 * file into a fresh AudioCacheMap, hands the map to AudioCacheService.registerCache and then
 * broadcasts the outcome locally. The broadcast carries all of the request's extras, so a receiver
 * can tell which file the answer is for. read is also used by AudioCacheUpdater when no map is
 * registered for a file.
 */
package com.zenrenia.guyonwatonfullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

/**
 * Reads the cache file named by EXTRA_FILENAME into a new map, registers the map under that name
 * and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    public static final String PREFIX_BROADCAST = "com.zenrenia.guyonwatonfullalbum.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught before the
            // multi-catch below to be reported apart. registerCache is never reached, because its
            // argument threw first.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX_BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    /**
     * Reads a map that AudioCacheSaver.write wrote to the app's private file of that name.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        // A missing file has length 0 here, and openFileInput on the next line then throws
        // FileNotFoundException, which onHandleIntent reports as FILE_NOT_FOUND.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
        // The map gets no delete listener and is capped at AudioCacheService.getDefaultCacheSize.
        // Puts past that cap evict the eldest item, as in any AudioCacheMap.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.path = entry.getString("path");
            // The stored status must be a CacheStatus constant name, as write stores it with
            // name(); any other value makes valueOf throw IllegalArgumentException.
            item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
            item.statusDetail = entry.getInt("statusDetail");
            item.progress = entry.getInt("progress");
            item.downloadable = entry.getBoolean("downloadable");
            map.items.put(uri, item);
        }
        return map;
    }
}
