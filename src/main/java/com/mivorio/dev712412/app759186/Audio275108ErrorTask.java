/*
 * Closes the waiting-for-track-info dialog and shows the unable_to_get_track_info message as a
 * long toast.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

/** Handles audio feed track metadata error. */
final class Audio275108ErrorTask implements Runnable {

	final Audio275108 audio;

	Audio275108ErrorTask(Audio275108 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio275108.DIALOG_WAITING_FOR_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
