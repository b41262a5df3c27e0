/*
 * Exposes three generated styleable attribute arrays through one nested class, for the custom
 * views to read.
 */
package com.mivorio.dev628657.app675029;

/**
 * The attribute arrays that the custom views read.
 */
final class AppResources {
	static final class Styleable {
		static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
		static final int[] TintableImageView = R.styleable.TintableImageView;
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
	}
}
