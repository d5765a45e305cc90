/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable
{
	final Audio275081 activity;
	
	TrackInfoFailureTask(Audio275081 newActivity)
	{
		activity = newActivity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}

}
