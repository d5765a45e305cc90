package com.mivorio.dev712412.app759186;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Whether the app may post notifications.
 */
public final class NotificationSettings {
	private NotificationSettings() {
	}

	/** @return whether the system lets this app show notifications */
	public static boolean isEnabled(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}
}
