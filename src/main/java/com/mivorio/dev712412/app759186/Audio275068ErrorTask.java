/*
 * Runnable that removes the owner's dialog 3 and then shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275068ErrorTask implements Runnable {
    final Audio275068 owner;

    Audio275068ErrorTask(Audio275068 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
