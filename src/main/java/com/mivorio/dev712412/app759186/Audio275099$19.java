/*
 * Closes dialog 3 and shows a toast saying track info could not be retrieved.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275099$19
		implements Runnable {
	final Audio275099 owner;

	Audio275099$19(Audio275099 audio275099) {
		this.owner = audio275099;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner,
				R.string.unable_to_get_track_info,
				1).show();
	}
}
