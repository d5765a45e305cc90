/*
 * Removes the owner's dialog 3, then shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275094ErrorTask implements Runnable {
  /**
   * Also serves as the toast's context.
   */
  final Audio275094 owner;
  
  Audio275094ErrorTask(Audio275094 owner) {
    this.owner = owner;
  }
  
  public final void run() {
    this.owner.removeDialog(3);
    // Dialog 3 is dismissed before the message appears.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
