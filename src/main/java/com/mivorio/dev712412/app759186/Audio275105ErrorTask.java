/*
 * Reports a failed track info lookup on an Audio275105 activity: it removes dialog 3, then shows
 * the unable_to_get_track_info toast for the long duration.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275105ErrorTask implements Runnable
{
    final Audio275105 audio;

    Audio275105ErrorTask(final Audio275105 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // No track info dialog follows.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
