package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275085$19 implements Runnable
{
	final Audio275085 owner;

	Audio275085$19(Audio275085 arg)
	{
		super();
		owner = arg;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and shows a message instead of the info dialog.
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
