/*
 * Builds the settings screen from the airbop_preferences XML resource. When notifications are
 * enabled, it turns on the enable_notifications checkbox, then passes the fragment to
 * PreferenceScreenHelper.
 */
package com.mivorio.dev712412.app759186;

import android.os.Bundle;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Displays the preferences.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		/*
		 * Load the preferences from an XML resource.
		 */
		addPreferencesFromResource(R.xml.airbop_preferences);
		
		// This reads the static application context set in MivorioApplication.onCreate. When it is
		// false, the checkbox keeps the enabled state from its XML.
		if(NotificationSettings.isEnabled(MivorioApplication.getAppContext())) {
			final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("enable_notifications");
			if(checkBoxPreference != null) { checkBoxPreference.setEnabled(true); }
		}
		// This is called after the XML is loaded, so the helper sees the full preference tree.
		PreferenceScreenHelper.apply(this);
	}
}
