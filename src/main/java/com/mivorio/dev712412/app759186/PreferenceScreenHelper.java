/*
 * Wires the disable_analytics preference so each change is passed to
 * MivorioApplication.configureAnalytics; apply() must run once the fragment's preferences exist,
 * or findPreference finds nothing.
 */
package com.mivorio.dev712412.app759186;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Joins the preferences screen's settings to what they switch.
 */
public final class PreferenceScreenHelper {
	private PreferenceScreenHelper() {
	}

	public static void apply(final PreferenceFragmentCompat fragment) {
		Preference analytics = fragment.findPreference("disable_analytics");
		// A screen without this key is left as it is.
		if (analytics != null) {
			analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					MivorioApplication.configureAnalytics(fragment.getActivity(), (Boolean) newValue);
					// Returning true lets the new value be stored.
					return true;
				}
			});
		}
	}
}
