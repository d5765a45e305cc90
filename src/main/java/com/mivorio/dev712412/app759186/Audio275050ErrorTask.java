package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275050ErrorTask implements Runnable {
	final Audio275050 outer;

	Audio275050ErrorTask(Audio275050 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio275050.DIALOG_WAITING_FOR_TRACK_INFO);
		// The waiting dialog is removed and no track info dialog is shown.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
