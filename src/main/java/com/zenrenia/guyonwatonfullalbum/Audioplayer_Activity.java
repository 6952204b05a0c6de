/*
 * Drives the player screen from playlist manager broadcasts. onCreate registers for the loaded,
 * not-loaded and expanded events and then asks for playlist.json at any age. If nothing loads, the
 * screen seeds the manager's current playlist and asks it to expand the four string-array
 * resources and save the result to the same file, so later starts can load it. Either success
 * shows the first track. The Track info button shows progress dialog 3 and starts a tag read off
 * the main thread, and the result is moved back to the UI thread.
 */
package com.zenrenia.guyonwatonfullalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.zenrenia.guyonwatonfullalbum.Audioplayer_PlaylistManager.ActionsAndExtras;
import com.zenrenia.guyonwatonfullalbum.Audioplayer_PlaylistManager.BroadcastEvents;

/**
 * The player screen: it gets the album's playlist from the playlist manager, loaded from its file
 * or else expanded from the track resources and saved, and shows the current track. Its Track
 * info action shows the track's tags in dialog 2, with dialog 3 up while they are read.
 */
public class Audioplayer_Activity extends Activity {
    /**
     * Used both for loading and for saving, so the file the expansion saves is the one the next
     * start loads.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    static final String PLAYLIST_ID = "album";

    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * Set when the info fields changed since dialog 2 last showed them.
     */
    boolean infoChanged;

    /**
     * In dialog refresh mode the info is shown in dialog 2 and the screen's info view is hidden.
     */
    private boolean refreshModeDialog;
    /**
     * In ID tag mode the info view shows the tags read from the track's file.
     */
    private boolean idTagMode;

    /**
     * Null until a playlist with at least one track arrives; while it is null, showTrackInfo does
     * nothing.
     */
    private AudioItem currentTrack;
    private TextView titleView;
    private TextView descriptionView;
    private TextView infoView;
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three registered actions arrive here, and LocalBroadcastManager delivers
            // them on the main thread, so views can be updated directly.
            if (BroadcastEvents.EVENT_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // Both the loaded and the expanded broadcast set the manager's current playlist
                // before sending, so this reads the playlist just announced.
                showTrack(Audioplayer_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        titleView = findViewById(R.id.track_title);
        descriptionView = findViewById(R.id.track_description);
        infoView = findViewById(R.id.track_info_text);
        findViewById(R.id.track_info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTrackInfo();
            }
        });

        // EVENT_ERROR is not registered, so a failed load or expansion leaves the screen as it
        // was.
        IntentFilter filter = new IntentFilter(BroadcastEvents.EVENT_PLAYLIST_LOADED);
        filter.addAction(BroadcastEvents.EVENT_PLAYLIST_NOT_LOADED);
        filter.addAction(BroadcastEvents.EVENT_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        // The receiver is registered before the service starts, so the answer to this load cannot
        // arrive unheard.
        startService(Audioplayer_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Builds the playlist from the track resources and saves it, for a start without a saved one.
     */
    private void expandPlaylist() {
        // The manager's expand job takes its ID, title and metadata from the current playlist and
        // answers ERROR_EXPANDING when there is none, so the playlist must be set before the
        // intent is sent.
        Audioplayer_PlaylistManager.setCurrentPlaylist(
                new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
        Intent intent = new Intent(ActionsAndExtras.ACTION_EXPAND, null, this,
                Audioplayer_PlaylistManager.class);
        intent.putExtra(ActionsAndExtras.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(ActionsAndExtras.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(ActionsAndExtras.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(ActionsAndExtras.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(ActionsAndExtras.EXTRA_FILENAME, PLAYLIST_FILE);
        // Together with the non-empty filename, this makes the manager save the expanded playlist
        // to PLAYLIST_FILE.
        intent.putExtra(ActionsAndExtras.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * Makes the playlist's first track the current one and shows it.
     */
    private void showTrack(Playlist playlist) {
        // A null or empty playlist is ignored, and the previous track stays on screen.
        if (playlist != null && !playlist.tracks.isEmpty()) {
            currentTrack = playlist.tracks.get(0);
            infoTitle = currentTrack.title;
            infoDescription = currentTrack.description;
            // The tag fields are cleared because no tags have been read for the new track yet;
            // with idTagMode off, the info view stays blank.
            infoArtist = infoAlbum = infoYear = infoComment = "";
            refreshModeDialog = false;
            idTagMode = false;
            setDataAndRefreshViews();
        }
    }

    /**
     * The Track info action: reads the current track's tags and shows them in dialog 2.
     */
    void showTrackInfo() {
        AudioItem item = currentTrack;
        if (item != null) {
            // Shown before either path starts, so it is up while the tags are read.
            showDialog(3);
            if (item.file == null || item.file.length() == 0) {
                // A track without a file has no tags to read. The click handler runs on the UI
                // thread, where runOnUiThread runs the task at once.
                runOnUiThread(new NoFileTrackInfoTask(this, item));
            } else {
                // The file is read on a separate thread, so the UI thread is not blocked by the
                // read.
                new TrackInfoLoader(item.file, new TrackInfoLoaderCallback(this, item)).start();
            }
        }
    }

    /**
     * Called on the loader's thread; a null trackInfo means the file could not be read.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackInfo trackInfo) {
        // Dialogs and views may only be touched on the UI thread, so both outcomes are posted
        // there.
        if (trackInfo == null) {
            runOnUiThread(new TrackInfoErrorTask(this));
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TrackInfoDialogCallback(Audioplayer_Activity.this, item).onResult(trackInfo.tags);
                }
            });
        }
    }

    void setRefreshModeDialog() {
        refreshModeDialog = true;
    }

    void setIdTagMode() {
        idTagMode = true;
    }

    /**
     * The four tag fields fill the id_tag_info format only in ID tag mode; otherwise the info view
     * is cleared.
     */
    void setDataAndRefreshViews() {
        titleView.setText(infoTitle);
        descriptionView.setText(infoDescription);
        infoView.setText(idTagMode ? getString(R.string.id_tag_info, infoArtist, infoAlbum, infoYear, infoComment) : "");
        // In dialog refresh mode the info lives in dialog 2, so GONE removes the view from the
        // layout rather than leaving a blank gap.
        infoView.setVisibility(refreshModeDialog ? View.GONE : View.VISIBLE);
    }

    private String infoText() {
        // Title, tag line and description on three lines; this is dialog 2's message.
        return infoTitle + "\n" + getString(R.string.id_tag_info, infoArtist, infoAlbum, infoYear, infoComment)
                + "\n" + infoDescription;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates a managed dialog once per ID and reuses it afterwards, so the message
        // set here is only the first one.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            // Indeterminate because the tag read reports no progress.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Because dialog 2 is reused, changed info text is pushed into it here each time it is
        // shown. Clearing infoChanged keeps an unchanged message from being set again.
        if (id == 2 && infoChanged) {
            ((AlertDialog) dialog).setMessage(infoText());
            infoChanged = false;
        }
    }
}
