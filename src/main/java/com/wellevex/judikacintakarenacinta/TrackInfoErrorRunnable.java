package com.wellevex.judikacintakarenacinta;

import android.app.Activity;
import android.widget.Toast;

/**
 * Closes the progress dialog and shows a Toast telling the user that the track info could not be
 * fetched. Serves every screen.
 */
final class TrackInfoErrorRunnable
        implements Runnable {

    /**
     * The activity that the track info dialog belongs to.
     */
    final Activity owner;

    TrackInfoErrorRunnable(Activity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The dialog is removed before the toast appears.
        owner.removeDialog(3);
        // On this path the track fields stay unchanged and no track info dialog is created.
        // Toast.makeText needs a thread with a Looper, so this must run on the UI thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

}
