/*
 * Posted to the screen when a track info lookup fails; the track info fields stay as they were and
 * no track info dialog opens.
 */
package com.mivorio.dev628657.app675029;

import android.widget.Toast;

final class ShowTrackInfoFailure implements Runnable {
    final Podcast26426 activity;

    ShowTrackInfoFailure(final Podcast26426 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Podcast26426.DIALOG_GET_TRACK_INFO);
        // Closes the progress dialog and shows a long toast with the failure message.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
