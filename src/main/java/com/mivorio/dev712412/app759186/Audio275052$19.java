/*
 * Removes dialog 3 and shows a toast, using Audio275052 as context, saying track info could not be
 * obtained.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275052$19
    implements Runnable
{

    Audio275052$19(Audio275052 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio275052 audio;
}
