package com.mivorio.dev712412.app759186;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Initializes the about screen.
 */
public class MivorioAboutActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// If this device is running Lollipop or later, set the status bar to match the dark primary colour
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
		}

		setContentView(R.layout.about_layout);
		View view;
		TextView textView;
		
		/*
		 * Toolbar and action bar.
		 */
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if(toolbar != null) {
			// This must run before getSupportActionBar so that the returned bar is this toolbar.
			setSupportActionBar(toolbar);
		} else {
			Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
		}

		final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}
		
		/*
		 * App version.
		 */
		textView = (TextView) findViewById(R.id.app_version);
		if (textView != null) {
            // fromHtml renders any markup in the formatted string resource as styled text.
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionInfo.getVersionName(this))));
		}

		/*
		 * Developer info.
		 */
		textView = (TextView) findViewById(R.id.app_developer);
		if (textView != null) {
			// The bold tags become bold text once the string passes through fromHtml.
			final String developerName = String.format("<b>%s</b>", "Example Developer");
			textView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, developerName)));
			textView.setVisibility(View.VISIBLE);
		}
		
		/*
		 * Build version and copyright info.
		 */
		textView = (TextView) findViewById(R.id.build_version);
		if (textView != null) {
			textView.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
		}
		
		textView = (TextView) findViewById(R.id.copyright);
		if (textView != null) {
			textView.setText(getString(R.string.about_dialog_copyright, "2019"));
		}
		
		/*
		 * Analytics notice.
		 */
		view = findViewById(R.id.analytics_notice);
		if(view != null) {
			// The notice is shown when either analytics source asks for it, and GONE also removes
			// the space it takes.
			view.setVisibility(AnalyticsManager.isEnabled(this) || SecondaryAnalytics.needsNotice() ? View.VISIBLE : View.GONE);
		}
		
		view = findViewById(R.id.about_separator);
		if(view != null) { view.setVisibility(View.VISIBLE); }
		
		// The branding views are hidden, while the separator above is made visible.
		view = findViewById(R.id.about_mivorio);
		if(view != null) { view.setVisibility(View.GONE); }
		
		view = findViewById(R.id.mivorio_logo);
		if(view != null) { view.setVisibility(View.GONE); }
		
		view = findViewById(R.id.mivorio_banner);
		if(view != null) { view.setVisibility(View.GONE); }
		
		// Custom text
		textView = (TextView) findViewById(R.id.custom_text); 
		if (textView != null) { textView.setVisibility(View.GONE); }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsManager.trackScreen(this, "About App");
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// The up arrow enabled above arrives as android.R.id.home, and this still falls through to
		// super for its return value.
		if (menuItem.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		new StringBuilder("About ").append(getString(R.string.app_name));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.updateSession(this);
	}
	
	/**
	 * This stays null when the layout has no toolbar.
	 */
	protected Toolbar toolbar;
}
