package com.mivorio.dev712412.app759186;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be retrieved.
 */
final class TrackInfoUnavailableRunnable implements Runnable {
    final Audio275080 audio;

    TrackInfoUnavailableRunnable(
            final Audio275080 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // Dialog 3 is dismissed here too. Only the long toast follows, and trackInfoAvailable is
        // left unchanged.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
