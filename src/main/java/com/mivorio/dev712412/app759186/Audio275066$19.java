package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275066$19 implements Runnable {
	final Audio275066 this$0;

	Audio275066$19(Audio275066 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		// Only dialog 3 is closed; no track info dialog is shown on this path.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
