/*
 * Runnable that, when run, removes dialog 3 from the given Audio275106 and shows a long toast
 * saying track info is unavailable.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275106ErrorTask implements Runnable {
    final Audio275106 audio;

    Audio275106ErrorTask(Audio275106 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // The metadata callback also removes dialog 3 first, so the dialog is cleared on both the
        // failure and success paths.
        audio.removeDialog(3);
        // Toast duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
