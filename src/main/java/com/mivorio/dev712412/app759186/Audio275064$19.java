package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275064$19 implements Runnable {
	final Audio275064 outer;

	Audio275064$19(Audio275064 activity) {
		outer = activity;
	}

	// Shown when track info cannot be retrieved
	public final void run() {
		// Closes the dialog and shows a long toast (duration 1 is LENGTH_LONG); no track info
		// fields change.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
