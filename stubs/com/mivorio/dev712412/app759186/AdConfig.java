package com.mivorio.dev712412.app759186;

/**
 * Stand-in for the ad network's configuration: the ad slots a screen can fill.
 */
public final class AdConfig {
	private AdConfig() {
	}

	public enum AdPlacement {
		DEFAULT, CONTENT
	}
}
