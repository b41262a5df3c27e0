package com.mivorio.dev628657.app675029;

import android.widget.Toast;

final class Podcast26426$18 implements Runnable {
    final Podcast26426 this$0;

    Podcast26426$18(final Podcast26426 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast (duration 1) with the failure message.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
