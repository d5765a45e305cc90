/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275101$19 implements Runnable {

    final Audio275101 audio;

    Audio275101$19(Audio275101 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
