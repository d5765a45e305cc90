/*
 * Runnable that, when run, removes dialog 3 from the held Audio275059 and shows a long toast about
 * unavailable track info.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Audio275059 audio;

	TrackInfoFailureRunnable(Audio275059 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
