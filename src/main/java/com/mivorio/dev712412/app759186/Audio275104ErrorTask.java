/*
 * Removes the activity's dialog with id 3, then shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275104ErrorTask implements Runnable {
	private final Audio275104 audio;

	Audio275104ErrorTask(Audio275104 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
