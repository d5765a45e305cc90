/*
 * Removes dialog 3 and shows a long toast, using audio as the Context, to report that track info
 * is unavailable.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275058$19 implements Runnable {
    final Audio275058 audio;

    Audio275058$19(Audio275058 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
