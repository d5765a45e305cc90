/*
 * Runnable that removes dialog 3 from the given Audio275051 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275051ErrorTask implements Runnable {
	final Audio275051 outer;

	Audio275051ErrorTask(Audio275051 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
