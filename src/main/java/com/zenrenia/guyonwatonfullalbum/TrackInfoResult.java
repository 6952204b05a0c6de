/*
 * Immutable holder of a track's artist, album and year; TrackInfoLoader fills absent tags with
 * empty strings rather than null.
 */
package com.zenrenia.guyonwatonfullalbum;

/**
 * The ID tags of a track.
 */
public class TrackInfoResult {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfoResult(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
