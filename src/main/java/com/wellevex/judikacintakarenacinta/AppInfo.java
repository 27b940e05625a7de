/*
 * Resolves the app's display name: a positive label resource is read as a string, and otherwise
 * the package manager loads the application label.
 */
package com.wellevex.judikacintakarenacinta;

import android.content.Context;

/**
 * The app's name, for the share text when nothing plays.
 */
public class AppInfo {

	/** The resource id of the app's label, 0 when it has none. */
	public static int getLabelRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getName(Context context, int labelRes) {
		if (labelRes > 0) {
			return context.getString(labelRes);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
