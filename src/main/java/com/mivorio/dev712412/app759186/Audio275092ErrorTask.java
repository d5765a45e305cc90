/*
 * Ends a failed track-info request: run removes the owner's progress dialog, then shows a long
 * toast saying the info couldn't be read.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275092ErrorTask implements Runnable {
	
	final Audio275092 owner;
	Audio275092ErrorTask(Audio275092 audio) {
		owner = audio;
	}

	@Override
	public void run() {
		// removeDialog discards the managed dialog, so the next showDialog for this id builds a
		// fresh one.
		owner.removeDialog(Audio275092.PROGRESS_DIALOG_ID);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
