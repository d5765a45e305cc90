/*
 * Hosts a WebView that shows bundled HTML pages and routes link taps: web pages load in place,
 * while phone, SMS, mail, map, market, video and app links go to other activities through intents.
 * PageWebViewClient decides per URL in handleUrl and records the last URL it handled in lastUrl,
 * so an about:blank navigation can replay it. It also tracks currentUrl and pageLoading, which
 * drive the refresh menu item and the retry dialog. ChromeClient answers geolocation prompts and
 * keeps the WebView callback in geoCallback and geoOrigin until onRequestPermissionsResult
 * completes it. onCreate installs both clients and all settings before it chooses the first page.
 */
package com.mivorio.dev712412.app759186;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html76589 extends MivorioActivity {
	
	/**
	 * Answers storage-quota and geolocation requests from the page's scripts.
	 */
	private final class ChromeClient extends WebChromeClient {
		
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB gives a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			// When geolocationEnabled is false, every prompt is refused, and the third argument
			// false means the refusal is not remembered for the origin.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			
			// Check if permission has already been granted
			if (ContextCompat.checkSelfPermission(Html76589.this, 
					android.Manifest.permission.ACCESS_FINE_LOCATION) == 
					PackageManager.PERMISSION_GRANTED
					&&
		    	ContextCompat.checkSelfPermission(Html76589.this, 
		    			android.Manifest.permission.ACCESS_COARSE_LOCATION) == 
		    			PackageManager.PERMISSION_GRANTED) {
	    		// Both location permissions are already held, so access is granted at once without
	    		// asking the user.
	    		callback.invoke(origin, true, false);
	    		return;
			}
			
			// Save the callback so we can invoke it later
			geoCallback = callback;
			// Stored so that the dialog listeners and onRequestPermissionsResult can answer later;
			// a second prompt that arrives before the first is answered overwrites both fields.
			geoOrigin = origin;
			
			// Show a rationale first if one should be shown, otherwise
			// just go ahead and request the permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html76589.this, 
					android.Manifest.permission.ACCESS_FINE_LOCATION)
					||     
					ActivityCompat.shouldShowRequestPermissionRationale(Html76589.this, 
							android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
				
				// Display the rationale
				String message = getString(R.string.location_permission_request);
				
				// The positive button asks the system for both permissions with request code 1,
				// which onRequestPermissionsResult matches on; the negative button denies access
				// straight away.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {										
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
					    	// Request permission from activity
					        ActivityCompat.requestPermissions(Html76589.this,
					                locationPermissions,
					                1);
					        break;
			            case DialogInterface.BUTTON_NEGATIVE:
							// Cancel the operation
							geoCallback.invoke(geoOrigin, false, false);
							break;
					}
					
				}
				};
				
				// Dismissing the dialog with back or an outside tap counts as a denial, so the
				// page's request still gets an answer.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel the operation
						geoCallback.invoke(geoOrigin, false, false);
					}
					
				};
				
				AlertDialog permissionDialog = new AlertDialog.Builder(Html76589.this)

				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
				
				permissionDialog.show();
				
			} else {
				// Just ask for permission
		    	// Request permission from activity
		        ActivityCompat.requestPermissions(Html76589.this,
		                locationPermissions,
		                1);
			}
		}
	}
	/**
	 * Shared by both request paths, so the system dialog always asks for fine and coarse location
	 * together.
	 */
	private static String[] locationPermissions
	= new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION, 
			android.Manifest.permission.ACCESS_COARSE_LOCATION };
	
	/**
	 * Decides which navigations stay in the WebView, tracks load state for the menu and retry
	 * dialog, and turns main-page load failures into a dialog.
	 */
	private final class PageWebViewClient extends WebViewClient {
		
		/**
		 * Reacts only when the failing URL is the main page in currentUrl, so a failed image or
		 * script does not blank the page. It blanks the page, and because onPageStarted ignores
		 * about:blank, currentUrl still holds the failed URL for Retry.
		 */
		private void handleLoadError(final WebView view, String url) {
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				
				// The dialog is skipped while the activity is paused or closing, where showing a
				// window could fail.
				if (!resumed || isFinishing()) {
					return;
				}
				
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Html76589.this);
				
				dialogBuilder.setTitle("No Internet connection");
				dialogBuilder.setMessage("Please check your connection and try again.");
				
				dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (currentUrl != null) {
							// Retry reloads the page that failed, read from currentUrl when the
							// button is tapped.
							view.loadUrl(currentUrl);
						}
					}
				});
				dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog dialog = dialogBuilder.create();
				
				dialog.show();
			}			
		}
		
		private boolean launchExternalIntent(Uri url, String scheme) {
			// Recorded before the attempt so that an about:blank replay can find this URL even if
			// no app opens it.
			lastUrl = url.toString();
			
			try {
				// Returns true only if an activity starts; any exception shows a toast and returns
				// false.
				Intent intent = IntentUtils.createIntent(url, scheme);
	            startActivity(intent);
	            return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			
			return false;			
		}
		
		/**
		 * Same pattern as launchExternalIntent, but with a plain action; an error of 0 suppresses
		 * the toast.
		 */
		private boolean launchIntent(String action, Uri uri, int error) {
			lastUrl = uri.toString();
			
			try {
	            Intent intent = new Intent(action, uri);
	            startActivity(intent);
	            return true;
			} catch (Exception ex) {
				if (error != 0) {
					Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				}
			}
			
			return false;
		}
		
		/**
		 * Follows the shouldOverrideUrlLoading contract: true keeps the WebView from loading the
		 * URL, false lets it load. Checks run in order: app URIs and special schemes first, then
		 * openExternalOnly, then the asset root, about:blank, and finally ordinary pages.
		 */
		private boolean handleUrl(WebView view, Uri url) {
			String scheme = url.getScheme();
			String sUrl = url.toString();
			
			// App URIs go to IntentUtils.openAppUri; on failure a toast shows the URI in display
			// form.
			if (UriUtils.isAppUri(url)) {
				if (!IntentUtils.openAppUri(Html76589.this, url)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = url.toString();
			} else if ("tel".equals(scheme)) {
				// tel links are converted to a dial URI and open the dialer with the number filled
				// in; ACTION_DIAL does not place the call.
				launchIntent(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.toDialUri(url), IntentBuilder.DIAL_PHONE), R.string.dialer_not_available);
			} else if (!openExternalOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// SMS links are handled here only when openExternalOnly is false; otherwise they
				// fall through to the external branch below.
				launchExternalIntent(IntentBuilder.buildUri(url, IntentBuilder.DIAL_PHONE), scheme);
			} else if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(url, IntentBuilder.SEND_EMAIL), R.string.no_email_clients_configured);
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(url, IntentBuilder.SEND_EMAIL), R.string.no_app_found_to_open_map_location);
			} else if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(url, IntentBuilder.DIAL_PHONE), R.string.no_app_found_to_open_market_link);
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(url, IntentBuilder.DISPLAY_VIDEO), R.string.no_app_found_to_open_url);
			} else if (openExternalOnly) {
				Uri fallback = null;
				String sFallback = null;
				
				try {
					if (UriUtils.isWebUri(url)) {
						lastUrl = sUrl;
						return false;
					}
					
					fallback = IntentBuilder.toExternalUri(url);
					sFallback = fallback.toString();
					try {
						IntentUtils.openInBrowser(view.getContext(), sFallback);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = sFallback;
				} catch (Exception e) {
					// If conversion or opening throws, the toast names the best URL known so far:
					// the formatted web URL, the fallback if one was built, or the original.
					if (UriUtils.isWebUri(url)) {
						Toast.makeText(getApplicationContext(), 
								getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.toDisplayString(url))) , Toast.LENGTH_SHORT).show();
						lastUrl = sUrl;
						return true;
					} else if (fallback != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallback)), Toast.LENGTH_SHORT).show();
						lastUrl = sFallback;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
						lastUrl = sUrl;
					}
				}
				
				return true;
			} else if ("file:///android_asset/webkit/".equals(sUrl)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(sUrl)) {
				Uri lastU = Uri.parse(lastUrl);
				
				// Run another URL handler (possibly)
				
				if (lastU != null) {
					String lastScheme = lastU.getScheme();
					if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						handleUrl(view, lastU);
						return true;
					}
				} 
								
				view.loadUrl(lastUrl);
				return true;
			} else {
				lastUrl = sUrl;
				return false;
			}
			
			return true;
		}
		
		/**
		 * Last URL handed off or let through; only the about:blank branch reads it.
		 */
		String lastUrl = "";
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// API 24 and later pass a request object; both overloads share handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and blocked by returning true.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			}
			
			lastUrl = url;
			return true;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state and puts back the normal refresh icon; sync writes the
			// cookies to storage.
			pageLoading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			
	        // After the blank error page has loaded, its history is cleared so that back does not
	        // step through the page that failed.
	        if(url.equals("about:blank")) {
	        	view.clearHistory();
	        }
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// currentUrl keeps the last real page, which refresh and Retry reload.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			
			pageLoading = true;
			showLoadingIndicator();			
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			// Both error callbacks pass the failing URL to handleLoadError.
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Certificate errors are never ignored; the default handling cancels the load
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse resp = super.shouldInterceptRequest(view, url);
			return resp;
		}		
	}
	
	/**
	 * Calls a public no-argument WebView method by name through reflection; a missing method or a
	 * failed call is ignored, and nothing happens while webView is null.
	 */
	private void callWebViewMethod(String name) {
		if (webView == null)
			return;
								
		try {
			WebView.class.getMethod(name).invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}
		
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return 	"HTML Archive";
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html76589_activity_title);		
	}
	
	int unusedCode = -1;
	
	@Override
	protected final boolean shouldShowAds() {
		// Ad display is decided by the shared static AdGate with the key none.
		return activityHelper.isEnabled(this, "none");
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public final void refreshAds() {
		// After the superclass refresh, reloads the content-placement ad into this layout.
		super.refreshAds();
		
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		
		AdLoader.load(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}
	
	/**
	 * URL of the last real page started; null until the first page starts.
	 */
	private String currentUrl;
	private int unusedState = -1;
	private boolean openExternalOnly = false;
	/**
	 * Set by onPageStarted and onPageFinished and read when the menu is created later.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	/**
	 * Null until onCreateOptionsMenu runs, so every use checks for null.
	 */
	MenuItem refreshItem;
	/**
	 * True between onResume and onPause; gates the error dialog.
	 */
	private boolean resumed;
	/**
	 * Drives the four zoom and viewport settings together in onCreate.
	 */
	private boolean zoomEnabled = true;
	private static MivorioActivity.AdGate activityHelper = new MivorioActivity.AdGate();
	
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	
	WebView webView;

	/**
	 * Replaces the refresh icon with a progress view while a page loads.
	 */
	protected final void showLoadingIndicator() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
		}		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html76589_activity_title);
		
		// Creates the sync manager that onPause, onResume and onPageFinished later reach through
		// getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		
		// WebView geolocation is switched on only when the prompt handler can grant it.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept in the app's private databases directory.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		
		// From Lollipop on, mixed HTTP content and third-party cookies are allowed for this
		// WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);       
			
			CookieManager cookieManager =
					CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView,true);
		}
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// Pinch zoom works while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download first tries an app registered for its MIME type, then a browser, and shows a
		// toast if neither exists.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					try {
						IntentUtils.openInBrowser(webView.getContext(), url);
					} catch (ActivityNotFoundException ex2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		String startUrl = "";
		
		Intent intent = getIntent();
		if (intent != null) {
			startUrl = intent.getStringExtra("com.mivorio.dev712412.app759186.NAVIGATION_PAGE");
		}
		
		if (startUrl != null && !startUrl.equals("")) {
			startUrl = "file:///android_asset/Html76589" + startUrl;
			webView.loadUrl(startUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html76589_webview_content));
		}
		
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		
		AdLoader.load(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The menu can be created after a page has started loading, so the progress view is
		// applied here as well.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			showLoadingIndicator();
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Back steps through WebView history before it leaves the activity.
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// currentUrl is preferred to reload because after a load error the WebView shows
				// about:blank, and reload would only reload the blank page.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
        }
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView through reflection and stops cookie sync while the activity is
		// hidden.
		callWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
		
		resumed = false;
	}

	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending callback is handled here; any other result goes to
		// the superclass.
		if (requestCode != 1 || geoCallback == null
				|| geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		
		// Access is granted only if the array is non-empty and every entry is granted. For
		// example, GRANTED then DENIED gives false, and an empty array from a cancelled request
		// also gives false.
		boolean checked = false;
		
		// GRANTED is expected to have an element for each permission requested
		if (grantResults.length > 0) {
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					checked = false;
					break;
				} else {
					checked = true;
				}
			}
		}
		
		geoCallback.invoke(geoOrigin, checked, false);
		
		// Cleared so that a later result cannot answer the same prompt twice.
		geoCallback = null;
		geoOrigin = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the WebView and cookie sync, then allows error dialogs again.
		callWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
		
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView history and state, which onCreate restores when no start page is
		// given.
		webView.saveState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
