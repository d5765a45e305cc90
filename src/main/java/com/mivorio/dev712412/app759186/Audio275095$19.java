/*
 * Removes dialog 3 and shows a toast saying the track info could not be retrieved.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275095$19 implements Runnable {
    final Audio275095 activity;

    Audio275095$19(Audio275095 audio275095) {
        super();
        this.activity = audio275095;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
