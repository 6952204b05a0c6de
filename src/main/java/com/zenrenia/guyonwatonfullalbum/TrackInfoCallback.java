/*
 * Single-method callback through which a track's tags, or null, are delivered.
 */
package com.zenrenia.guyonwatonfullalbum;

public interface TrackInfoCallback {
    /**
     * @param trackInfoResult  The track's tags, or null when it has none.
     */
    void onResult(TrackInfoResult trackInfoResult);
}
