/*
 * Extracts artist, album and year through MediaMetadataRetriever on whichever thread runs it. run
 * always ends with exactly one onTrackInfo call. When setDataSource or extraction throws a
 * RuntimeException, an onError comes first. The retriever is released in every case.
 */
package com.zenrenia.guyonwatonfullalbum;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track's file on a thread of its own and reports them to its callback:
 * onTrackInfo with the tags, or onError then onTrackInfo with null when the file can't be read.
 */
public class TrackInfoLoader extends Thread {
    public interface PlaybackCallback {
        void onTrackInfo(TrackInfo trackInfo);

        void onError(String errorMessage, int errorType);
    }

    /**
     * Error type of a file that can't be read.
     */
    public static final int ERROR_UNREADABLE_FILE = -1;

    private final String path;
    private final PlaybackCallback callback;

    public TrackInfoLoader(String path, PlaybackCallback callback) {
        this.path = path;
        this.callback = callback;
    }

    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo trackInfo = null;
        try {
            retriever.setDataSource(path);
            String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // The tags count only if at least one is non-empty: "", "", "1999" gives 0 + 0 + 4 = 4
            // and a result, while three empty strings give 0 and null tags.
            boolean hasTags = artist.length() + album.length() + year.length() > 0;
            trackInfo = new TrackInfo(hasTags ? new TrackInfoResult(artist, album, year) : null);
        } catch (RuntimeException e) {
            // trackInfo stays null on this path, so the onTrackInfo call below gets null rather
            // than a TrackInfo whose tags are null.
            callback.onError(e.toString(), ERROR_UNREADABLE_FILE);
        } finally {
            try {
                // Release runs after a failure too; its IOException is only printed and never
                // reaches the callback.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        callback.onTrackInfo(trackInfo);
    }

    /**
     * Maps a missing tag to an empty string, so the length sum in run never meets null.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
