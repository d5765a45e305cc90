package com.mivorio.dev712412.app759186;

import android.widget.Toast;

/**
 * Track info failure runnable
 */
final class TrackInfoFailureTask implements Runnable {
    final Audio275076 owner;

    TrackInfoFailureTask(Audio275076 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Only dialog 3 is dismissed and a toast is shown. No track info dialog opens.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
