package com.mivorio.dev628657.app675029;

/**
 * Shows the track info dialog using only the item's title and description. Artist, album, year and
 * shoutcast are all left blank.
 */
final class Podcast26426$17 implements Runnable {
    final AudioItem val$item;
    final Podcast26426 this$0;

    Podcast26426$17(Podcast26426 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.hideLoadingIndicator();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
