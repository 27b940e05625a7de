package com.wellevex.judikacintakarenacinta;

import android.widget.Toast;

final class TrackInfoErrorRunnable
        implements Runnable {

    final Audio548777 owner;

    TrackInfoErrorRunnable(Audio548777 _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, so this must run on the UI thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

}
