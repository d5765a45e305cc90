package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275065$19 implements Runnable {
	final /* synthetic */ Audio275065 this$0;

	Audio275065$19(Audio275065 audio275065) {
		this$0 = audio275065;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
