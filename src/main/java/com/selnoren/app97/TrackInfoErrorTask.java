package com.selnoren.app97;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio266987 owner;

	TrackInfoErrorTask(final Audio266987 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dismisses the waiting dialog and shows only a long toast. No track info dialog is opened.
		owner.removeDialog(Audio266987.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
