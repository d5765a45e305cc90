package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275094ErrorTask implements Runnable {
  final Audio275094 owner;
  
  Audio275094ErrorTask(Audio275094 paramAudio275094) {
    this.owner = paramAudio275094;
  }
  
  public final void run() {
    this.owner.removeDialog(3);
    // 1 is Toast.LENGTH_LONG; dialog 3 is dismissed before the message appears.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
