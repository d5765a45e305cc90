/*
 * Runnable that closes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class
        Audio275110$19 implements Runnable
{

    Audio275110$19(Audio275110 audio)
    {
		this.audio = audio;
	}

	@Override
	public final void
	run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
	
	final Audio275110
	audio;
}
