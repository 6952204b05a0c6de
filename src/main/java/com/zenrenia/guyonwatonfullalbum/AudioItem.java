/*
 * Immutable record of one track; the player screen shows its title and description and reads tags
 * from file when file is non-empty.
 */
package com.zenrenia.guyonwatonfullalbum;

/**
 * A track of a playlist.
 */
public class AudioItem {
    /**
     * Path of the track's file; empty when the track has no file.
     */
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
