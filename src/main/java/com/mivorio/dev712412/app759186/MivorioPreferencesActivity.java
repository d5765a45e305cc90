/*
 * Shows MivorioPreferencesFragment as the activity's whole content, adding it only on a fresh
 * start.
 */
package com.mivorio.dev712412.app759186;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the preferences screen.
 */
public class MivorioPreferencesActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager restores the fragment itself, so replacing it
		// again would drop the restored one.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new MivorioPreferencesFragment())
					.commit();
		}
	}
}
