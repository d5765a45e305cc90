/*
 * Closes dialog 3 on the outer screen and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275115ErrorTask implements Runnable {
	final Audio275115 outer;

	Audio275115ErrorTask(Audio275115 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
