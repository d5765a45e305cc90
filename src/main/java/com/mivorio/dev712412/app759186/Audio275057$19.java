package com.mivorio.dev712412.app759186;

import android.widget.Toast;

// Inner Class
final class Audio275057$19
implements Runnable {
	
	final Audio275057 owner;
 
	Audio275057$19(Audio275057 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the failure is shown, so it does not stay on screen.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
