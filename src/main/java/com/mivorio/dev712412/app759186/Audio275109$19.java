/*
 * Closes dialog 3 of an Audio275109 screen and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275109$19
            implements Runnable
    {
        final Audio275109 audio;

        Audio275109$19(Audio275109 audio1)
        {
            audio = audio1;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            // A duration of 1 equals Toast.LENGTH_LONG.
            Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
        }
    }
