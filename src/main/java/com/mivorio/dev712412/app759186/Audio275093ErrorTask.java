package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275093ErrorTask implements Runnable {
    final Audio275093 audio;

    Audio275093ErrorTask(final Audio275093 audio275093) {
        this.audio = audio275093;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // A toast duration of 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
