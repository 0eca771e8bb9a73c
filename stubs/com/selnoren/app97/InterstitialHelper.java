// Stand-in (no ad network here): the interstitial helper, whose ad never loads and never shows, so
// show() runs the pending action at once.
package com.selnoren.app97;

import android.app.Activity;

public class InterstitialHelper extends InterstitialHelperBase {
	@Override
	protected void load() {
	}

	@Override
	protected boolean isLoaded() {
		return false;
	}

	@Override
	protected boolean isReady(Activity context) {
		return false;
	}

	@Override
	protected boolean canShow(Activity context) {
		return false;
	}

	@Override
	protected int getState() {
		return AdState.BEFORE_SHOW;
	}
}
