package com.selnoren.app97;

import android.widget.Toast;

/**
 * Closes the waiting dialog and shows a long toast saying track info failed.
 */
final class Audio267018TrackInfoErrorTask implements Runnable {

    final Audio267018 owner;

    Audio267018TrackInfoErrorTask(Audio267018 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio267018.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
