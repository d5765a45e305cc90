package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275079$19
   implements Runnable
{
   Audio275079$19(final Audio275079 this$0)
   {
	   super();
      this.outer = this$0;
   }

   @Override
   public final void run()
   {
      this.outer.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
   
	final Audio275079 outer;
}
