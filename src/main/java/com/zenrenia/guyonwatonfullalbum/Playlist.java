/*
 * Holds a playlist's metadata and tracks, with two helpers that fill one. PlaylistLoader saves a
 * playlist to a private JSON file with a timestamp and later loads it: load reads and parses the
 * file, then createPlaylist builds a new Playlist from the parsed object. PlaylistExpander builds
 * one from parallel arrays. Both keep a volatile state that another thread may set to cancelled,
 * and the worker checks it between chunks or tracks and stops.
 */
package com.zenrenia.guyonwatonfullalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and, once expanded, its tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String artist;
    public String genre;
    public String description;
    public String album;
    public String artwork;
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from, or saves it to, a JSON file in the app's private files.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, READING, WRITING, DONE, CANCELLED, ERROR }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile LoadState state = LoadState.IDLE;

        /**
         * When the loaded playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file that save wrote.
         * @throws java.io.FileNotFoundException  When there is no such file.
         * @throws IOException  When the file can't be read.
         */
        public void load(Context context, String filename) throws IOException {
            // READING is also the flag the read loop watches; setting state to CANCELLED from
            // another thread ends the loop after the current chunk.
            state = LoadState.READING;
            try {
                FileInputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0 && state == LoadState.READING; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load returns without parsing, leaving json and timestamp as they
                // were and state CANCELLED.
                if (state != LoadState.READING) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp throws JSONException, which ends as ERROR
                // wrapped in IOException.
                timestamp = json.getLong("timestamp");
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                // Parse errors are rethrown as IOException, so callers catch a single exception
                // type.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            }
        }

        /**
         * @return  The playlist that load read, tracks included.
         */
        public Playlist createPlaylist(Context context) {
            // Needs a load that reached DONE first; otherwise json is null. A missing id or title
            // becomes an empty string.
            Playlist loaded = new Playlist(json.optString("id"), json.optString("title"));
            // The null fallback brings back fields that were null at save, since put with a null
            // value leaves the key out.
            loaded.artist = json.optString("artist", null);
            loaded.genre = json.optString("genre", null);
            loaded.description = json.optString("description", null);
            loaded.album = json.optString("album", null);
            loaded.artwork = json.optString("artwork", null);
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                // Track fields use the plain optString, so a field that was null at save comes
                // back as an empty string.
                loaded.tracks.add(new AudioItem(track.optString("file"), track.optString("title"),
                        track.optString("description"), track.optString("type")));
            }
            return loaded;
        }

        /**
         * Writes the playlist and the current time to the file.
         */
        public void save(Context context, String filename) throws IOException {
            // Needs a loader built with a playlist, since the tracks and fields are read from it.
            state = LoadState.WRITING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                // The timestamp is taken before the write and kept in the field, so it matches
                // what load will read back.
                timestamp = System.currentTimeMillis();
                JSONObject saved = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("artist", playlist.artist).put("genre", playlist.genre)
                        .put("description", playlist.description).put("album", playlist.album)
                        .put("artwork", playlist.artwork).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(saved.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // DONE is set only after the stream closes without error.
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            }
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoadState.ERROR;
        }
    }

    /**
     * Builds a playlist with tracks from parallel arrays of track data.
     */
    public static class PlaylistExpander {
        private enum State { STARTED, RUNNING, FINISHED, CANCELLED }

        public String artist;
        public String genre;
        public String description;
        public String album;
        public String artwork;

        private final Playlist playlist;
        private volatile State state = State.STARTED;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Adds one track per entry of the arrays, stopping when cancel is called.
         */
        public PlaylistExpander expand(String[] files, String[] titles,
                String[] descriptions, String[] trackTypes) {
            // Only a fresh expander moves to RUNNING; if cancel came first, the state stays
            // CANCELLED and no tracks are added.
            if (state == State.STARTED) {
                state = State.RUNNING;
            }
            // Metadata is copied from the public fields on every call, even a cancelled one, so
            // set them before expanding.
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.description = description;
            playlist.album = album;
            playlist.artwork = artwork;
            // files sets the count: titles, descriptions and trackTypes each need at least
            // files.length entries. A cancel from another thread stops the loop before the next
            // track and keeps those already added.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A second call after FINISHED adds nothing, as the loop needs RUNNING.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
            // Returning this allows getPlaylist to be chained onto expand.
            return this;
        }

        public Playlist getPlaylist() {
            return playlist;
        }

        public boolean isStarted() {
            return state == State.STARTED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }
    }
}
