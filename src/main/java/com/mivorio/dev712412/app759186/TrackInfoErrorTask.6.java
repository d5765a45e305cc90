package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio275102 audio;

	TrackInfoErrorTask(Audio275102 a) {
		audio = a;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a toast in place of the info dialog.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
