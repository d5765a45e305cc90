/*
 * Looks up the running app's own package through the package manager and returns its version name,
 * or an empty string when that lookup fails.
 */
package com.mivorio.dev712412.app759186;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version as the manifest gives it.
 */
public final class VersionInfo {
	private VersionInfo() {
	}

	public static String getVersionName(Context context) {
		try {
			// Flags 0 asks for no extra package details, since only versionName is read.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
