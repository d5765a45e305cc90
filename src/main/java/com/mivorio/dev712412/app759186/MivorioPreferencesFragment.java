package com.mivorio.dev712412.app759186;

import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Displays the preferences.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * This loads the preference XML, adjusts the notifications checkbox, then hands the screen to
	 * PreferenceScreenHelper.
	 */
	@Override
	public final void a() {
		/*
		 * Load the preferences from an XML resource.
		 */
		a(R.xml.airbop_preferences);
		
		if(NotificationSettings.isEnabled(MivorioApplication.getAppContext())) {
			// A missing key gives null, which is skipped.
			final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) a("enable_notifications");
			if(checkBoxPreference != null) { checkBoxPreference.h(); }
		}
		PreferenceScreenHelper.apply(this);
	}
}
