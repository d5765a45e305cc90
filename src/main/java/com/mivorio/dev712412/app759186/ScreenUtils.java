package com.mivorio.dev712412.app759186;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The screen's size.
 */
public final class ScreenUtils {
	private ScreenUtils() {
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** @return whether the screen is large or extra large */
	public static boolean isLargeScreen(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
