package com.mivorio.dev712412.app759186;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

import java.util.Date;

/**
 * Application class that keeps the application context and sets up analytics and the app rater.
 */
public class MivorioApplication extends AirBopApplication {
	public static Context getAppContext() {
        return appContext;
    }

	/**
	 * Turns the analytics services off when {@code disabled} is set, otherwise turns them on.
	 */
	static void configureAnalytics(Context context, boolean disabled) {
		if (disabled) {
			SecondaryAnalytics.disable();
			AnalyticsManager.disable(appContext);
			return;
		}
		SecondaryAnalytics.enable(appContext);
		AnalyticsManager.enable(appContext);
		AnalyticsManager.startTracking(context);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed here, before onCreate, so classes in secondary dex files can
		// be loaded.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		resources = getResources();

		// Set the app context to the app's application context for reference elsewhere
		appContext = this.getApplicationContext();

		// Set up the session
		AnalyticsManager.updateSession(this);

		AppInitializer.init();

		// App rater
		final AppRate appRater = AppRate.with(this);

		appRater.setInstallDays(2);

		appRater.setLaunchTimes(0);

		appRater.setRemindInterval(3);

		// Popup Text
		appRater.setMessage(R.string.rate_popup_text);

		// Store the install date on the first launch
		if (getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0L) == 0L) {
			SharedPreferences.Editor editor = getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
			editor.putLong("android_rate_install_date", new Date().getTime());
			editor.apply();
		}

		// Count this launch
		// The count is read, incremented and written back once per process start; apply writes
		// asynchronously.
		int launchTimes = getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0) + 1;
		SharedPreferences.Editor editor = getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
		editor.putInt("android_rate_launch_times", launchTimes);
		editor.apply();
	}
	
	private static Context appContext;
    private static Resources resources;
}
