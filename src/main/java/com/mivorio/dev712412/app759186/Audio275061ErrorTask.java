package com.mivorio.dev712412.app759186;

import android.widget.Toast;

/** Shows an error toast when the track info cannot be retrieved. */
final class Audio275061ErrorTask implements Runnable {
	final Audio275061 owner;

	Audio275061ErrorTask(Audio275061 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, as in the other track info paths.
		owner.removeDialog(Audio275061.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
