/*
 * Wraps what one tag read gave, so a TrackInfo with null tags (file read, untagged) differs from a
 * null TrackInfo.
 */
package com.zenrenia.guyonwatonfullalbum;

/**
 * What TrackInfoLoader read from a track's file.
 */
public class TrackInfo {
    /**
     * The file's tags, or null when it has none.
     */
    public final TrackInfoResult tags;

    public TrackInfo(TrackInfoResult tags) {
        this.tags = tags;
    }
}
