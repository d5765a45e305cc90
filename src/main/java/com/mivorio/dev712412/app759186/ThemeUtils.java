package com.mivorio.dev712412.app759186;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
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

	/** @return the context with the theme resource applied over its own theme */
	public static Context themedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** @return the theme's primary text colour */
	public static int getTextColor(Context context) {
		TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		try {
			return array.getColor(0, 0);
		} finally {
			array.recycle();
		}
	}

	/** @return the theme's secondary text colour, or the active colour at half strength if it has none */
	public static int getInactiveColor(Context context, int activeColor) {
		TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		try {
			return array.getColor(0, (activeColor & 0x00ffffff) | 0x80000000);
		} finally {
			array.recycle();
		}
	}
}
