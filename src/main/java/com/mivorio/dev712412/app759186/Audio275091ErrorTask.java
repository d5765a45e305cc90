/*
 * Runnable that takes dialog 3 down on the activity it holds and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275091ErrorTask
	implements Runnable
{
	final Audio275091 outer;
	
	Audio275091ErrorTask(Audio275091 audio)
	{
		this.outer = audio;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
