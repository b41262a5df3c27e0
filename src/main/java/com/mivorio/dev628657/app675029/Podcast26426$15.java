package com.mivorio.dev628657.app675029;

/**
 * Bound to a single AudioItem; shoutcast info for that item is forwarded to Podcast26426.
 */
final class Podcast26426$15 implements RemoteInfoTask.Listener {
    final AudioItem val$item;
    final Podcast26426 this$0;

    Podcast26426$15(final Podcast26426 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onInfo(final ShoutcastInfo shoutcastInfo) {
        this.this$0.onShoutcastInfo(this.val$item, shoutcastInfo);
    }

    @Override
    public final void onInfoError(final String lastBadHtml, final int n) {
        // Only codes -1 and -3 keep the returned HTML in lastBadHtml. Every other error code is
        // ignored.
        switch (n) {
            case -1:
            case -3:
                this.this$0.lastBadHtml = lastBadHtml;
                break;
        }
    }
}
