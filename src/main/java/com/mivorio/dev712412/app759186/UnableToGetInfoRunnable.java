package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class UnableToGetInfoRunnable
	implements Runnable
{

	final Audio275077 this$0;

	UnableToGetInfoRunnable(Audio275077 activity)
	{
		super();
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
