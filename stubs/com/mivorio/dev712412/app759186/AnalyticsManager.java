package com.mivorio.dev712412.app759186;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the primary analytics SDK: it keeps its on/off state and logs screens and
 * sessions instead of sending them.
 */
public final class AnalyticsManager {
	private static final String TAG = "AnalyticsManager";
	private static boolean enabled = true;

	private AnalyticsManager() {
	}

	public static void enable(Context context) {
		enabled = true;
	}

	public static void disable(Context context) {
		enabled = false;
	}

	public static boolean isEnabled(Context context) {
		return enabled;
	}

	public static void startTracking(Context context) {
		Log.d(TAG, "tracking " + enabled);
	}

	public static void updateSession(Context context) {
		Log.d(TAG, "session");
	}

	public static void trackScreen(Activity activity, String name) {
		if (enabled) {
			Log.d(TAG, "screen " + name);
		}
	}
}
