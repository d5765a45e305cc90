package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable
{
	final Audio275072 owner;

	TrackInfoFailureTask(Audio275072 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 and shows only a toast; no info dialog opens.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
