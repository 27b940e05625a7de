/*
 * Reads the podcast stream mode from the default shared preferences.
 */
package com.wellevex.judikacintakarenacinta;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings the screens read.
 */
public class PodcastPreferences {

	public static final String KEY_STREAM_MODE = "stream_mode";

	public static StreamMode getStreamMode(Context context) {
		// An unset key yields STREAM; a stored string that names no StreamMode makes valueOf throw
		// IllegalArgumentException.
		String mode = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_STREAM_MODE, StreamMode.STREAM.name());
		return StreamMode.valueOf(mode);
	}
}
