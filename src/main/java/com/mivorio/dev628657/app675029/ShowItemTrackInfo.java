/*
 * Posted to the screen for an item whose tags are not looked up. It clears the lookup's progress
 * UI, copies the item's own text into the screen's track info fields and opens the dialog.
 */
package com.mivorio.dev628657.app675029;

/**
 * Shows the track info dialog using only the item's title and description. Artist, album, year and
 * shoutcast are all left blank.
 */
final class ShowItemTrackInfo implements Runnable {
    final AudioItem item;
    final Podcast26426 activity;

    ShowItemTrackInfo(Podcast26426 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // The progress dialog is removed before the track info dialog is shown.
        this.activity.removeDialog(Podcast26426.DIALOG_GET_TRACK_INFO);
        this.activity.hideLoadingIndicator();
        // The dialog is prepared before the fields change here; updateTrackInfoViews refreshes the
        // views from the fields afterwards.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Podcast26426.DIALOG_TRACK_INFO);
    }
}
