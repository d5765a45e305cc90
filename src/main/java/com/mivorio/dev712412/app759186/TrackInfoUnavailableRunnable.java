package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable
    implements Runnable
{
    final Audio275073 this$0;

    TrackInfoUnavailableRunnable(Audio275073 audio275073)
    {
        this$0 = audio275073;
    }

    @Override
    public final void run()
    {
        // Dialog 2 is not shown here. The toast is the only feedback.
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
