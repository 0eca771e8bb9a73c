package com.selnoren.app97;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network's banner helper: no ad SDK is in this build, so no ad is loaded or
 * shown and the screens' ad container stays empty. The calls only let the screens run.
 */
public final class AdHelper {

	private AdHelper() {
	}

	/** Would load a banner into container; here nothing is shown. */
	public static void setupAds(Activity activity, LinearLayout container) {
	}

	/** Would resume the banner when the screen comes back; here there is none. */
	public static void resume() {
	}
}
