/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable; no info dialog opens.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275113$19
  implements Runnable
{

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio275113 owner;

  Audio275113$19(Audio275113 audio275113)
  {
    owner = audio275113;
  }
}
