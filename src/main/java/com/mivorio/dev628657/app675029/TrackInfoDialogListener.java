/*
 * Receives the result of one item's tag lookup and turns it into the track info dialog on the
 * screen. It writes the screen's track info fields directly and relies on updateTrackInfoViews to
 * show them.
 */
package com.mivorio.dev628657.app675029;

/**
 * Fills the track info fields for item once the lookup finishes, then swaps the progress dialog
 * for the track info dialog.
 */
final class TrackInfoDialogListener implements TrackInfoListener {
    final AudioItem item;
    final Podcast26426 activity;

    TrackInfoDialogListener(final Podcast26426 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(Podcast26426.DIALOG_GET_TRACK_INFO);
        this.activity.hideLoadingIndicator();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackInfo != null) {
            // A non-null result is copied as it is, so a tag the lookup left null stays null on
            // the screen.
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The status line is always blank on this path, whatever the lookup found.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // The fields and views are updated before the dialog is prepared and shown.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(Podcast26426.DIALOG_TRACK_INFO);
    }
}
