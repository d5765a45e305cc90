package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275092ErrorTask implements Runnable {
	
	final Audio275092 owner;
	Audio275092ErrorTask(Audio275092 audio) {
		owner = audio;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		// The literal 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				1).show();
	}
}
