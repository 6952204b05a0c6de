/*
 * Declares what a client can ask of the audio cache: preload a file or make it current, look up
 * and update cache items by URI, and start, cancel or delete downloads. The per-item setters take
 * the same arguments as AudioCacheMap's setters, and setItemStatusDetail takes a status alongside
 * the detail, as AudioCacheMap.setStatusDetail does.
 */
package com.zenrenia.guyonwatonfullalbum;

import android.app.PendingIntent;

/**
 * What a client bound to the audio cache can ask of it.
 */
public interface AudioCacheController {
    void preloadFile(String file);

    void setCurrentItem(String file);

    String getCacheDirectory();

    CacheItem getCacheItem(String uri);

    boolean hasItem(String uri);

    boolean isItemCached(String uri);

    String getItemPath(String uri);

    String getItemFileName(String uri);

    void setItemProgress(String uri, int progress);

    void setItemStatus(String uri, CacheItem.CacheStatus status);

    void setItemStatusDetail(String uri, int detail, CacheItem.CacheStatus status);

    void setItemDownloadable(String uri, boolean isDownloadable);

    boolean download(String fromUri, boolean override, boolean play, PendingIntent playIntent);

    boolean downloadDefault(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteItem(String uri);
}
