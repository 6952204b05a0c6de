/*
 * Tests Audioplayer_Activity under Robolectric, started from the app's launcher intent. start
 * builds the activity and waits for the title view. The playlist test checks that a second start
 * loads what the first start expanded and saved. The track info tests write a one-track playlist,
 * press the info button and read dialog 2 or the error toast. setUp clears the static current
 * playlist so no playlist carries over from an earlier test.
 */
package com.zenrenia.guyonwatonfullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * The player screen, started from the launcher intent.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private TestHost host;
    private ActivityController<Audioplayer_Activity> controller;

    @Before
    public void setUp() {
        host = new TestHost();
        // The current playlist is static, so it is reset here and again between the two starts
        // below.
        Audioplayer_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        controller.destroy();
        host.close();
    }

    /**
     * Checks that the launcher intent resolves to Audioplayer_Activity, keeps the controller for
     * tearDown and polls until the track title view shows the expected title.
     */
    private Audioplayer_Activity start(String title) {
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        assertEquals(Audioplayer_Activity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audioplayer_Activity.class, launcher).setup();
        TextView titleView = (TextView) controller.get().findViewById(R.id.track_title);
        host.until(() -> title.contentEquals(titleView.getText()));
        return controller.get();
    }

    /**
     * The first start runs on to SAVED. After the activity and the static playlist are cleared,
     * the second start shows the same track, reports FRESH and starts exactly one more service.
     */
    @Test
    public void firstStartExpandsThePlaylistAndTheNextLoadsIt() {
        start("Track 1");
        host.until(() -> Audioplayer_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        controller.destroy();
        Audioplayer_PlaylistManager.setCurrentPlaylist(null);
        // Counting started services here lets the assertion below require exactly one more start
        // for the second launch.
        int startedBefore = host.started.size();

        Audioplayer_Activity activity = start("Track 1");
        assertEquals("Placeholder track 1", ((TextView) activity.findViewById(R.id.track_description)).getText().toString());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_PlaylistManager.readStatus(host.app));
        assertEquals(startedBefore + 1, host.started.size());
    }

    /**
     * Starts the screen on a playlist of one track with the given file and runs Track info.
     */
    private Audioplayer_Activity trackInfo(String file) throws IOException {
        // Saved under the activity's own playlist id and file, so start shows it.
        Playlist playlist = new Playlist(Audioplayer_Activity.PLAYLIST_ID, "Album");
        playlist.tracks.add(new AudioItem(file, "Song", "About the song", "audio"));
        new Playlist.PlaylistLoader(playlist).save(host.app, Audioplayer_Activity.PLAYLIST_FILE);
        Audioplayer_Activity activity = start("Song");
        // The click is what leads to dialog 2 or to the error toast.
        activity.findViewById(R.id.track_info_button).performClick();
        return activity;
    }

    /**
     * Waits for dialog 2 and gives its text. Under Robolectric removeDialog forgets a dialog
     * without dismissing it, so dialog 3 is looked up by its id.
     */
    private String trackInfoDialog(Audioplayer_Activity activity) {
        // Polls because the dialog appears only after the tags have been read.
        host.until(() -> shadowOf(activity).getDialogById(2) != null);
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getDialogById(3));
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheFilesTags() throws IOException {
        // Metadata registered for the path is what the retriever returns after setDataSource is
        // called with that path.
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata("/music/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audioplayer_Activity activity = trackInfo("/music/tagged.mp3");
        // The dialog text is the title, the three tags and, after a blank line, the item's
        // description.
        assertEquals("Song\nArtist: The Artist\nAlbum: The Album\nYear: 1999\n\nAbout the song", trackInfoDialog(activity));
        // The info text view is refreshed with the tags too.
        assertTrue(((TextView) activity.findViewById(R.id.track_info_text)).getText().toString().contains("The Artist"));
    }

    @Test
    public void trackInfoOfAFileWithoutTagsShowsThemEmpty() throws IOException {
        // No metadata is registered for this path, so every tag reads as empty and the dialog
        // lines stay blank.
        Audioplayer_Activity activity = trackInfo("/music/untagged.mp3");
        assertEquals("Song\nArtist: \nAlbum: \nYear: \n\nAbout the song", trackInfoDialog(activity));
    }

    @Test
    public void trackInfoOfAnUnreadableFileShowsAnError() throws IOException {
        // An exception registered for this data source makes setDataSource throw, which
        // TrackInfoLoader catches and reports through onError.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/broken.mp3"),
                new IllegalArgumentException("unreadable"));
        Audioplayer_Activity activity = trackInfo("/music/broken.mp3");
        String message = host.app.getString(R.string.unable_to_get_track_info);
        host.until(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        // errorMessage is set because ERROR_UNREADABLE_FILE is one of the two types
        // TrackInfoLoaderCallback keeps.
        assertNotNull(activity.errorMessage);
        // Neither dialog is left: the error path removes dialog 3 and dialog 2 is never shown.
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }

    @Test
    public void trackInfoOfATrackWithoutAFileShowsItsTitleAndDescription() throws IOException {
        // An empty path still gives a dialog with the item's title and description and blank tags.
        Audioplayer_Activity activity = trackInfo("");
        assertEquals("Song\nArtist: \nAlbum: \nYear: \n\nAbout the song", trackInfoDialog(activity));
    }
}
