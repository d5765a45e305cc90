/*
 * Closes dialog 3 and shows a long toast saying track info could not be loaded.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275100$19 implements Runnable {

    final Audio275100 owner;

    Audio275100$19(Audio275100 audio275100) {
        super();
        owner = audio275100;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
