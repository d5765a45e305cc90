/*
 * Closes the progress dialog with id 3 on the activity and shows a long toast saying that track
 * info could not be fetched.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275103ErrorTask implements Runnable {
    final Audio275103 audio;

    Audio275103ErrorTask(Audio275103 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
