package com.mivorio.dev712412.app759186;

import android.widget.Toast;

/**
 * Shows a toast instead of the track info dialog.
 */
final class UnableToGetInfoRunnable implements Runnable
{

	final Audio275075 owner;

	UnableToGetInfoRunnable(final Audio275075 audio275075)
	{
		owner = audio275075;
	}

	@Override
	public final void run()
	{
		owner.removeDialog('\003');
		// The literal 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, 1)
				.show();
	}
}
