/*
 * Turns a TrackInfoResult for one AudioItem into the activity's info fields and opens dialog 2. It
 * closes dialog 3 and copies the item's title and description and the result's artist, album and
 * year into the activity. It then marks the info as changed, refreshes the views and shows the
 * dialog.
 */
package com.zenrenia.guyonwatonfullalbum;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audioplayer_Activity player;
    final AudioItem item;

    TrackInfoDialogCallback(Audioplayer_Activity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Shows the track info dialog for the item.
     * @param trackInfoResult the found track info, or null to show empty values
     */
    @Override
    public final void onResult(TrackInfoResult trackInfoResult) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        player.removeDialog(3);
        player.setRefreshModeDialog();
        // The title comes from the playlist item rather than the file's tags, so it shows even for
        // a file without tags.
        player.infoTitle = item.title;

        // A null result clears artist, album and year so that values from an earlier item are not
        // shown.
        if (trackInfoResult != null) {
            player.infoArtist = trackInfoResult.artist;
            player.infoAlbum = trackInfoResult.album;
            player.infoYear = trackInfoResult.year;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }

        // TrackInfoResult carries no comment, so this field is cleared on every call.
        player.infoComment = "";
        // The description comes from the item as well, which is why a track without a file still
        // shows it.
        player.infoDescription = item.description;
        player.setIdTagMode();
        player.infoChanged = true;
        // All info fields are set before the views refresh and the dialog opens, so both read the
        // new values.
        player.setDataAndRefreshViews();
        player.showDialog(2);
    }
}
