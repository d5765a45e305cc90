/*
 * Dismisses the activity's getting-track-info dialog and shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev712412.app759186;

import android.widget.Toast;

final class Audio275070ErrorTask implements Runnable {
	final Audio275070 activity;

	Audio275070ErrorTask(Audio275070 activity) {
		this.activity = activity;
	}

    @Override
    public final void run() {
    	activity.removeDialog(Audio275070.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
