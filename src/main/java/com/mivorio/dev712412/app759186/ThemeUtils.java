package com.mivorio.dev712412.app759186;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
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

	/** @return the context with the theme overlay applied, e.g. the toolbar theme */
	public static Context themedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** @return the primary text colour of the context's theme */
	public static int getTextColor(Context context) {
		TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		try {
			return array.getColor(0, 0xFF000000);
		} finally {
			array.recycle();
		}
	}

	/** @return the colour dimmed to the theme's disabled alpha, for controls that are off */
	public static int getInactiveColor(Context context, int color) {
		TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		try {
			int alpha = Math.round(array.getFloat(0, 0.5f) * 255);
			return (color & 0x00FFFFFF) | (alpha << 24);
		} finally {
			array.recycle();
		}
	}
}
