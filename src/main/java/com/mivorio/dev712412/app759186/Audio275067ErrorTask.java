package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275067ErrorTask implements Runnable {
   final Audio275067 this$0;

   Audio275067ErrorTask(Audio275067 audio275067) {
      this.this$0 = audio275067;
   }

   @Override
   public final void run() {
      // Only closes dialog 3 and shows a toast; no track info dialog opens.
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
