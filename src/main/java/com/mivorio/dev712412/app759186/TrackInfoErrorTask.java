package com.mivorio.dev712412.app759186;

import android.widget.Toast;

/** Shows a message of unsuccessful track metadata scan. */
final class TrackInfoErrorTask implements Runnable {

	final Audio275055 activity;


	TrackInfoErrorTask(Audio275055 activity) {
		this.activity = activity;		
	}

	
	@Override
	public final void run() {
		// Dialog 3 is removed and only a long toast is shown. The info dialog is not opened.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
