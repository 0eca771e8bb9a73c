// Stand-in (no ad network here): the ad states InterstitialHelperBase compares getState() with.
package com.selnoren.app97;

public final class AdState {
	public static final int BEFORE_SHOW = 0;
	public static final int AFTER_SHOW = 1;
	public static final int ON_CLOSE = 2;
	public static final int ON_DISMISS = 3;
}
