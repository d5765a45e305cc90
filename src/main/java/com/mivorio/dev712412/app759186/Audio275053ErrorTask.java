/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275053ErrorTask implements Runnable
{
   final Audio275053 owner;

   Audio275053ErrorTask(Audio275053 audio)
   {
      this.owner = audio;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
