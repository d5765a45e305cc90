package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275096$19 implements Runnable {
  final Audio275096 owner;
  
  Audio275096$19(Audio275096 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // Only dismisses dialog 3; track info fields and showingTrackInfo are left unchanged.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
