/*
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275088$19
  implements Runnable
{
  final Audio275088 this$0;

  Audio275088$19(Audio275088 this$0)
  {
    this.this$0 = this$0;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
