package com.mivorio.dev712412.app759186;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** @return the colour the theme gives the attribute, or 0 if it gives none */
	public static int getThemeColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
	}

	/** @return the resource id the theme gives the attribute, or 0 if it gives none */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}
}
