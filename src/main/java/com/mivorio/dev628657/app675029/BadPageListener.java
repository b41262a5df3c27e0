/*
 * Pairs one AudioItem with a RemoteInfoTask's results for the Podcast26426 screen, so each info
 * callback reaches the screen together with the item it belongs to.
 */
package com.mivorio.dev628657.app675029;

/**
 * Bound to a single AudioItem; shoutcast info for that item is forwarded to Podcast26426.
 */
final class BadPageListener implements RemoteInfoTask.Listener {
    final AudioItem item;
    final Podcast26426 activity;

    BadPageListener(final Podcast26426 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(final ShoutcastInfo shoutcastInfo) {
        this.activity.onShoutcastInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onInfoError(final String lastBadHtml, final int code) {
        // Only ERROR_UNREADABLE and ERROR_MALFORMED keep the returned HTML in lastBadHtml. Every other error code is
        // ignored.
        switch (code) {
            case RemoteInfoTask.ERROR_UNREADABLE:
            case RemoteInfoTask.ERROR_MALFORMED:
                // Each such error overwrites the field, so the screen holds only the most recent
                // bad page.
                this.activity.lastBadHtml = lastBadHtml;
                break;
        }
    }
}
