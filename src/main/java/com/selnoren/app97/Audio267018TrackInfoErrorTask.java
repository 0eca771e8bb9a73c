package com.selnoren.app97;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info failed.
 */
final class Audio267018TrackInfoErrorTask implements Runnable {

    final Audio267018 owner;

    Audio267018TrackInfoErrorTask(Audio267018 audio267018) {
        owner = audio267018;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
