package com.mivorio.dev712412.app759186;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's audio and web screens: lays out the content, sets the title, tracks the
 * screen and refreshes its ads when it comes back.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Decides whether ads may show on a screen. The key names what would turn them off; "none"
	 * names nothing, so ads stay on.
	 */
	public static class AdGate {
		public boolean isEnabled(Activity activity, String key) {
			return activity != null && "none".equals(key);
		}
	}

	/** @return the analytics category of this screen, such as "Audio". */
	protected abstract String getActivityType();

	protected abstract String getActivityTitle();

	/** @return the class names of the app's screens, relative to the package */
	public abstract String[] getActivityClasses();

	protected abstract boolean shouldShowAds();

	/** Sets the content view; called from onCreate. */
	protected abstract void setContentLayout();

	/** Called once the content view is set. */
	protected void onContentReady() {
	}

	/** Colours the screen's controls; -1 leaves a colour to the theme. */
	protected void applyThemeColors(int backgroundColor, int textColor) {
	}

	/** Loads the screen's ads again. */
	public void refreshAds() {
	}

	protected void setActivityTitle(int titleResId) {
		setTitle(titleResId);
	}

	protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout();
		onContentReady();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		applyThemeColors(-1, -1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsManager.trackScreen(this, getActivityType() + ": " + getActivityTitle());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (shouldShowAds()) {
			refreshAds();
		}
	}
}
