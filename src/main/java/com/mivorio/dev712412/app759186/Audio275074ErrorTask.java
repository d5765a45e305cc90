/*
 * Runnable that removes the owner's getting-track-info dialog and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275074ErrorTask implements Runnable {
	final Audio275074 owner;

	Audio275074ErrorTask(Audio275074 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio275074.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
