/*
 * Removes the owner's progress dialog 3 and shows a long toast that the track info could not be
 * obtained.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275114ErrorTask
	implements Runnable
{
	final Audio275114 owner;
	
	Audio275114ErrorTask(Audio275114 owner)
	{
	    this.owner = owner;
	}
  
	@Override
	public final void run()
	{
	    owner.removeDialog(3);
	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
