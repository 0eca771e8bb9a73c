package com.selnoren.app97;

/** Resource arrays the custom views read, taken from the R that aapt makes from res/values/attrs.xml. */
public final class AppResources {
	public static final class Styleable {
		public static final int[] TintableImageView = R.styleable.TintableImageView;
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
	}
}
