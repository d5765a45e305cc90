package com.mivorio.dev712412.app759186;

import android.util.Log;

/**
 * Stand-in for the analytics service's event tracker. Events are written to the log only.
 */
public final class Analytics {
	private Analytics() {
	}

	public static void trackEvent(String category, String action, Object label) {
		Log.d("Analytics", category + " / " + action + " / " + label);
	}
}
