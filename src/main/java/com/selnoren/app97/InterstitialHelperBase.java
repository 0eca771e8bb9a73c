/*
 * Base for interstitial helpers: subclasses supply loading, readiness and state, while show,
 * finishClose and finishDismiss decide when a caller's pending action runs and then ask
 * InterstitialManager to reload. A static broadcast receiver, registered at most once through
 * register, watches the audio player's state and stores the current item while awaitingItem is
 * set.
 */
package com.selnoren.app97;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	static Context appContext;

	boolean enabled=true;

	/* Audio Service Stuff */

	// Handle the audio playback STATE_CHANGED broadcast
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;

			String action = intent.getAction();
			if ("com.selnoren.app97.broadcast.STATE_CHANGED".equals(action)) {
				String extraState = intent.getStringExtra("com.selnoren.app97.extra.STATE");
				switch (AudioService.PlayerState.valueOf(extraState)) {
					case Paused:
						// The item is captured only on a Paused state and only once per
						// awaitingItem request, because the flag is then cleared.
						if (awaitingItem) {
							currentItem = (AudioItem) intent.getParcelableExtra("com.selnoren.app97.extra.CURRENT_ITEM");
							awaitingItem = false;
						}
					break;
				}
			}
		}
	}

	private static AudioServiceReceiver receiver;
	static boolean paused;
	static AudioItem currentItem;
	static boolean awaitingItem;

	static void register(Context context) {
		// The null check means repeated calls leave a single receiver registered.
		if (receiver == null) {
			IntentFilter filter = new IntentFilter("com.selnoren.app97.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			context.registerReceiver(receiver, filter);
		}
	}

	static void unregister(Context context) {
		if (receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch(IllegalArgumentException iae) {
				iae.printStackTrace();
			}
			receiver = null;
		}
	}

	/* Show / Hide Methods */

	protected abstract void load();

	protected abstract boolean isLoaded();

	protected abstract boolean isReady(Activity context);

	protected abstract boolean canShow(Activity context);

	protected abstract int getState();

	protected void onHidden() {
	}

	private Runnable pendingAction;

	public final boolean show(Activity activityContext, Runnable pendingAction) {
		this.pendingAction=pendingAction;
		// In BEFORE_SHOW the action runs at once, before canShow is even tried.
		if (getState() == AdState.BEFORE_SHOW) {
			runPendingAction();
			InterstitialManager.reload();
		}

		boolean showing=canShow(activityContext);

		// If the ad cannot show, or has already reached AFTER_SHOW, the action runs now instead of
		// waiting for a close or dismiss callback.
		if (!showing || getState() == AdState.AFTER_SHOW) {
			runPendingAction();
			InterstitialManager.reload();
		}

		return showing;
	}

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			// Clearing the field means each action runs at most once, whichever path reaches it
			// first.
			pendingAction=null;
		}
	}

	protected final void finishClose() {
		if (getState() == AdState.ON_CLOSE || getState() == AdState.ON_DISMISS)
			runPendingAction();

		InterstitialManager.reload();
	}

	protected final void finishDismiss() {
		if (getState() == AdState.ON_DISMISS)
			runPendingAction();

		InterstitialManager.reload();
	}
}
