package com.selnoren.app97;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info failed.
 */
final class Audio267017$19 implements Runnable {

    final Audio267017 owner;

    Audio267017$19(Audio267017 audio267017) {
        owner = audio267017;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
