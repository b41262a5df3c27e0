package com.mivorio.dev628657.app675029;

/**
 * Fills the track info fields for val$item once the lookup finishes, then swaps dialog 3 for
 * dialog 2.
 */
final class Podcast26426$16 implements TrackInfoListener {
    final AudioItem val$item;
    final Podcast26426 this$0;

    Podcast26426$16(final Podcast26426 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideLoadingIndicator();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year blank. Title and
        // description always come from the item.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        // The fields and views are updated before the dialog is prepared and shown.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
