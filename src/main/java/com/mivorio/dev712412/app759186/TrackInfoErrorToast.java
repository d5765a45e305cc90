package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
    final Audio275084 audio;
	
	TrackInfoErrorToast(final Audio275084 audio)
	{
		this.audio = audio;
	}
	
    /**
     * Removes dialog 3 and shows a long toast in place of the track-info dialog.
     */
    @Override
    public final void run()
    {
		audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
