package com.mivorio.dev712412.app759186;

import android.widget.Toast;

/*package*/ final class Audio275082$19 implements Runnable {
  final Audio275082 this$0;
  
  /*package*/ Audio275082$19(Audio275082 outer) {
    this$0 = outer;
  }
  
  @Override
  public final void run() {
    // Dialog 3 is dismissed and no track info dialog is shown; only a toast appears.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
