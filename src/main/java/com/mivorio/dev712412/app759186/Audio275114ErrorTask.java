package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275114ErrorTask
	implements Runnable
{
	final Audio275114 this$0;
	
	Audio275114ErrorTask(Audio275114 activity)
	{
	    this.this$0 = activity;
	}
  
	@Override
	public final void run()
	{
	    this.this$0.removeDialog(3);
	    // A duration of 1 is Toast.LENGTH_LONG.
	    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
