package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275087$19
  implements Runnable
{
  final Audio275087 this$0;

  Audio275087$19(Audio275087 paramAudio275087)
  {
    this.this$0 = paramAudio275087;
  }

  @Override
  public final void run()
  {
    // Only dismisses dialog 3 and shows a toast; no track fields change and dialog 2 is not shown.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
