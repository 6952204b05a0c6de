/*
 * Holds the latest playlist the playlist manager loaded or expanded in one volatile static field,
 * so a write on the worker thread is visible to readers on other threads; whichever callback ran
 * last wins.
 */
package com.zenrenia.guyonwatonfullalbum;

/**
 * The player's side of the playlist managers: it keeps the playlist that they report as the
 * player's playlist.
 */
public final class AudioService {
    /**
     * The player's playlist; null until a manager reports one.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }
}
