package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275107ErrorTask implements Runnable
{

  final Audio275107 this$0;

  Audio275107ErrorTask(Audio275107 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so it does not stay open.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
