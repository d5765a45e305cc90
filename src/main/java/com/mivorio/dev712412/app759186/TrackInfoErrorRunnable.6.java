package com.mivorio.dev712412.app759186;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead of the track info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {
	// package protected to elide thunks;
	final Audio275089 owner;
	
	TrackInfoErrorRunnable(Audio275089 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
	    Toast.makeText(owner, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
