package com.wellevex.judikacintakarenacinta;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio548778 this$0;

    TrackInfoErrorRunnable(Audio548778 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
