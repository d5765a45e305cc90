package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275054$19 implements Runnable {
	final Audio275054 outer;

	Audio275054$19(Audio275054 audio275054) {
		super();
		outer = audio275054;
	}

	@Override
	public final void run() {
		// Shows a toast instead of the info dialog after removing dialog 3.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
