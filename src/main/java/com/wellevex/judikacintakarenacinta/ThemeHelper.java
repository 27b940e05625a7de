/*
 * Reads attributes from themes: a resource id from the context's theme, and colours from a theme
 * the caller builds with getTheme, which layers a style over a copy of the context's theme. Every
 * lookup gives 0 when the attribute is missing, and the colour getters treat 0 as unset.
 */
package com.wellevex.judikacintakarenacinta;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Resolves the toolbar theme and its colours from the screen's theme.
 */
public class ThemeHelper {

	/** The resource id that a theme attribute points to, 0 when it is unset. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows references, so resourceId is that of the final value; an inline
		// value such as a literal colour has resourceId 0.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	public static Resources.Theme getTheme(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		// Working on a copy leaves the context's theme untouched; force true lets the style's
		// values replace ones already set.
		theme.setTo(context.getTheme());
		if (themeResId != 0) {
			theme.applyStyle(themeResId, true);
		}
		return theme;
	}

	public static int getPrimaryTextColor(Resources.Theme theme) {
		return resolveColor(theme, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or the primary one when it has none. */
	public static int getSecondaryTextColor(Resources.Theme theme, int primaryColor) {
		int color = resolveColor(theme, android.R.attr.textColorSecondary);
		// A colour that resolves to 0, fully transparent black, is also taken as missing.
		return color != 0 ? color : primaryColor;
	}

	public static int resolveColor(Context context, int attr) {
		return resolveColor(context.getTheme(), attr);
	}

	private static int resolveColor(Resources.Theme theme, int attr) {
		TypedValue value = new TypedValue();
		if (!theme.resolveAttribute(attr, value, true)) {
			return 0;
		}
		// A plain colour is returned as is; anything else, such as a colour state list, goes
		// through TypedArray.getColor, which gives its default colour or 0.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		android.content.res.TypedArray array = theme.obtainStyledAttributes(new int[] {attr});
		try {
			return array.getColor(0, 0);
		} finally {
			array.recycle();
		}
	}
}
