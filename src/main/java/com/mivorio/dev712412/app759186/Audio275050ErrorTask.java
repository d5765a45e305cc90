package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275050ErrorTask implements Runnable {
	final Audio275050 outer;

	Audio275050ErrorTask(Audio275050 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed and no track info dialog is shown.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
