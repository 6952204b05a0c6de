/*
 * Callback that is given a cache item's path together with its new CacheStatus.
 */
package com.zenrenia.guyonwatonfullalbum;

public interface StatusListener {
    void onStatusChanged(String path, CacheItem.CacheStatus status);
}
