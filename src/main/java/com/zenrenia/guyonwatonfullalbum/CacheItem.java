/*
 * Mutable record of public fields whose defaults are an empty path, READY status, zero detail and
 * progress, and not downloadable; empty returns a new item with exactly these defaults.
 */
package com.zenrenia.guyonwatonfullalbum;

/**
 * An entry of the audio cache: where the file of a URI is and how far its download got.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public CacheStatus status = CacheStatus.READY;
    public int statusDetail;
    public int progress;
    /**
     * True while the file is in the cache.
     */
    public boolean downloadable;

    /**
     * @return  A new item for a URI that the cache doesn't hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
