package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio275078 owner;

    TrackInfoFailedRunnable(Audio275078 paramAudio) {
        owner = paramAudio;
    }

    @Override
    public final void run() {
        // Unlike the other track-info paths, this one shows only a toast and never dialog 2.
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
