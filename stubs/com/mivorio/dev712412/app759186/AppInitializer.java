package com.mivorio.dev712412.app759186;

/**
 * Stand-in for the analytics SDK's one-time set-up, which has nothing to set up here.
 */
public final class AppInitializer {
	private AppInitializer() {
	}

	public static void init() {
	}
}
