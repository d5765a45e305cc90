package com.mivorio.dev712412.app759186;

import android.widget.Toast;

// Reports that the track info could not be read
final class TrackInfoErrorRunnable implements Runnable
{
    final Audio275063 owner;
    
    TrackInfoErrorRunnable(Audio275063 audio)
    {
        owner = audio;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
