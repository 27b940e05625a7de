package com.wellevex.judikacintakarenacinta;

import android.widget.Toast;

/**
 * Displays a toast saying it was unable to retrieve track info.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio548780 audio;

	TrackInfoErrorRunnable(final Audio548780 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// The dialog is removed before the toast appears.
		audio.removeDialog(3);
		// Toast.makeText needs a thread with a Looper, so run this on the UI thread.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
