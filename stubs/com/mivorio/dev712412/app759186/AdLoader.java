package com.mivorio.dev712412.app759186;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's loader. It shows no ads: the ad container stays empty.
 */
public final class AdLoader {
	private static final String TAG = "AdLoader";

	private AdLoader() {
	}

	public static void load(Activity activity, LinearLayout layout) {
		load(activity, layout, AdConfig.AdPlacement.CONTENT);
	}

	public static void load(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
		Log.d(TAG, "no ad for " + placement + " in " + activity.getClass().getSimpleName());
	}

	public static void refresh() {
		Log.d(TAG, "refresh");
	}
}
