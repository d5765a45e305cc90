/*
 * Closes dialog 3 and shows a toast saying that track info is unavailable.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275056$19 implements Runnable {
    final Audio275056 owner;

    Audio275056$19(Audio275056 audio275056) {
        owner = audio275056;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
