/*
 * Both entry points return at once and leave their arguments untouched, so calling them any number
 * of times changes nothing.
 */
package com.wellevex.judikacintakarenacinta;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this app cannot reach: it shows no ads and leaves the
 * ad layout empty.
 */
public class AdHelper {

	public static void loadInto(Activity activity, LinearLayout adLayout) {
	}

	public static void refresh() {
	}
}
