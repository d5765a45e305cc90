package com.mivorio.dev712412.app759186;

import android.content.Context;

/**
 * Stand-in for the second analytics SDK: it only keeps its on/off state.
 */
public final class SecondaryAnalytics {
	private static boolean enabled = true;

	private SecondaryAnalytics() {
	}

	public static void enable(Context context) {
		enabled = true;
	}

	public static void disable() {
		enabled = false;
	}

	/** @return whether the user must be told that this service collects data */
	public static boolean needsNotice() {
		return enabled;
	}
}
