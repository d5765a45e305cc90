package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275083$19 implements Runnable
{
    final Audio275083 audio;

    Audio275083$19(Audio275083 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and only a toast is shown, with no track info dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
