package com.mivorio.dev712412.app759186;

/**
 * The attributes the app's custom views read.
 */
public final class CustomViewResources {
	private CustomViewResources() {
	}

	public static final class Styleable {
		/** aspectMode, heightRatio, parentViewId, widthRatio, in that order. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
