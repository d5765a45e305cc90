package com.mivorio.dev712412.app759186;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MenuItem;

/**
 * The titles of the app's screens and the options-menu items every screen shares.
 */
public final class MenuActionHelper {
	private MenuActionHelper() {
	}

	/**
	 * @return the title of screen {@code index} of activity_000_classes: its label in the
	 * manifest, or the app name when it has none or the index names no screen
	 */
	public static String getTitle(Context context, int index) {
		String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
		// The audio screens ask with -1 when no screen is meant: the app name is the default.
		if (index < 0 || index >= names.length) {
			return context.getString(R.string.app_name);
		}
		String name = names[index];
		try {
			ComponentName component = new ComponentName(context, context.getPackageName() + "." + name);
			return context.getPackageManager().getActivityInfo(component, 0).loadLabel(context.getPackageManager()).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return context.getString(R.string.app_name);
		}
	}

	/**
	 * Opens About or the preferences for their menu items.
	 *
	 * @return whether the item was handled
	 */
	public static boolean handleOptionsItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.about) {
			activity.startActivity(new Intent(activity, MivorioAboutActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.preferences) {
			activity.startActivity(new Intent(activity, MivorioPreferencesActivity.class));
			return true;
		}
		return false;
	}

	/** @return the index of the activity's screen in activity_000_classes, or -1 when it is not listed */
	public static int resolveThemeIndex(Activity activity) {
		String[] names = activity.getResources().getStringArray(R.array.activity_000_classes);
		for (int i = 0; i < names.length; i++) {
			if ((activity.getPackageName() + "." + names[i]).equals(activity.getClass().getName())) {
				return i;
			}
		}
		return -1;
	}
}
