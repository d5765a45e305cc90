package com.mivorio.dev712412.app759186;

import android.app.Activity;
import android.content.Intent;

/**
 * Builds and starts the intents for sharing and for links that leave the app.
 */
public final class IntentUtils {
	private IntentUtils() {
	}

	/** @return a chooser that shares a line about the app */
	public static Intent createShareIntent(Activity activity) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text, activity.getString(R.string.app_name)));
		return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
	}
}
