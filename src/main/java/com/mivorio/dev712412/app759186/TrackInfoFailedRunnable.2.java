package com.mivorio.dev712412.app759186;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a toast; no track info is shown.
 */
final class TrackInfoFailedRunnable implements Runnable {

	final Audio275097 owner;

	TrackInfoFailedRunnable(Audio275097 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}		
}
