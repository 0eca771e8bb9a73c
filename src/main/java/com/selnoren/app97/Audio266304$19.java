package com.selnoren.app97;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failed track-info lookup in a long toast.
 */
final class Audio266304$19 implements Runnable {
	final Audio266304 outer;
	
	Audio266304$19(final Audio266304 _outer) {
		super();
		outer = _outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
