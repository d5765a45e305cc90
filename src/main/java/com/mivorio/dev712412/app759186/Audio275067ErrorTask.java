/*
 * Runnable that dismisses the owner's dialog 3 and shows a long toast saying track info could not
 * be read.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275067ErrorTask implements Runnable {
   final Audio275067 owner;

   Audio275067ErrorTask(Audio275067 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
