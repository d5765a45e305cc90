/*
 * Shows a WebView screen that opens a bundled asset page or a configured start URL, keeps its
 * history across recreation, and sends some links to other apps instead of loading them. onCreate
 * sets up the WebView and attaches ChromeClient and PageClient. PageClient records the current
 * page in pageUrl and toggles loading, which the refresh menu item and the retry dialog both read.
 * A geolocation prompt from ChromeClient may leave its callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers request code 1. Lifecycle callbacks pause and resume the
 * WebView and stop or start cookie syncing, and the resumed flag decides whether the retry dialog
 * may appear.
 */
package com.mivorio.dev712412.app759186;

import android.Manifest;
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
import android.view.MenuInflater;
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

public class Html76587 extends MivorioActivity {
	/**
	 * Static, so every instance of this activity shares it; shouldShowAds queries it with the key
	 * "none".
	 */
	private static MivorioActivity.AdGate helper = new MivorioActivity.AdGate();
	WebView webView;
	int progress = -1;
	private int pendingRequest = -1;
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	protected String getActivityType() {
		return "HTML Archive";
	}
	protected String getActivityTitle() {
		return getString(R.string.Html76587_activity_title);
	}
	protected boolean shouldShowAds() {
		return helper.isEnabled(this, "none");
	}
	protected void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	/**
	 * Repeats the content-ad load that ends onCreate, after the base class has refreshed its own
	 * ads.
	 */
	public void refreshAds() {
		super.refreshAds();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	/**
	 * These flags are private and nothing in this class reassigns them. So links stay inside the
	 * WebView unless their scheme is handed off, geolocation prompts are always denied, and zoom
	 * is on.
	 */
	private boolean externalBrowser = false;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Does nothing before onCreateOptionsMenu sets refreshItem, so that method calls it again when
	 * a page is already loading by the time the menu exists.
	 */
	protected void showLoadingState() {
		if ( refreshItem != null ) {
			MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
		}
	}
	@Override
	public void onBackPressed() {
		// Only delegates; Back first steps through the WebView history in onKeyDown.
		super.onBackPressed();
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int title = R.string.Html76587_activity_title;
		setActivityTitle(title);
		
		// Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
		// onPageFinished, because getInstance fails if no instance was created.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// geolocationEnabled is false here, so the WebView keeps its default geolocation setting.
		if ( geolocationEnabled ) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Places the WebView database files under the app's own data folder, built from the
		// package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie acceptance exist only from API 21, so older
		// devices skip both.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = android.webkit.CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// With zoomEnabled true, pinch zoom works without the on-screen zoom buttons, and pages
		// get a wide viewport and start zoomed out to fit.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// The WebView does not download anything itself. Each download is offered to an app that
		// can view the URL with its MIME type; if none exists, IntentUtils.openInBrowser is tried,
		// and if that also finds no app a toast is shown.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					try {
						IntentUtils.openInBrowser(webView.getContext(), url);
					} catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
				}
			}
		});

		String navigationPage = "";
		Intent intent = getIntent();
		if ( intent != null ) {
			navigationPage = intent.getStringExtra("com.mivorio.dev712412.app759186.NAVIGATION_PAGE");
		}
		if ( navigationPage != null && ! navigationPage.equals("") ) {
			webView.loadUrl("file:///android_asset/Html76587" + navigationPage);
		} else if ( savedInstanceState != null ) {
				webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html76587_webview_content));
		}
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so showLoadingState and onPageFinished can swap its action view between a progress
		// layout and the normal icon.
		refreshItem = menu.findItem(R.id.refresh);
		if ( loading == true ) {
			showLoadingState();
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
	        webView.goBack();
	        return true;
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		  switch (item.getItemId()) {
		  	// pageUrl never holds about:blank, so after a failed load has blanked the view this
		  	// reloads the real page, where reload() would only reload the blank page. reload() is
		  	// used only before any page has started.
		  	case R.id.refresh: {
		  		if ( webView != null )
		  		{
		  			if ( pageUrl != null ) {
		  				webView.loadUrl(pageUrl);
		  			} else {
		  				webView.reload();
		  			}
		  		}
		  		return true;
		  	}
		  	default:
		  		return super.onOptionsItemSelected(item);
		  }
	}
	/**
	 * Last non-blank URL seen by onPageStarted; null until the first page starts.
	 */
	private String pageUrl;
	private MenuItem refreshItem;

	/**
	 * Looks up a public WebView method with no parameters by name and calls it. A missing method
	 * or a failed call is silently ignored, so on platforms without the method the call does
	 * nothing.
	 */
	private void callWebViewMethod(String name) {
		if ( webView != null ) {
			try {
				@SuppressWarnings("rawtypes")
				Class params[] = {};
				// get the method specified by the 'name' parameter
				java.lang.reflect.Method method = WebView.class.getMethod(name, params);
				// invoke the method on the reference to the web view
				method.invoke(webView);
			} catch (NoSuchMethodException nsme) {
			} catch (IllegalAccessException iae) {
			} catch (InvocationTargetException ite) {
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// Cleared after the WebView is paused so showRetryDialog will not open a dialog while the
		// activity is in the background.
		resumed = false;
	}
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handles only code 1 while a geolocation answer is pending. Access is granted only if
		// there is at least one result and every result is granted: {GRANTED, DENIED} gives false,
		// and an empty array, as after an interrupted request, also gives false. The retain
		// argument is false, so the WebView asks again next time. The pending fields are then
		// cleared so a later result cannot answer the same prompt twice.
		if ( requestCode == 1 && geoCallback != null && geoOrigin != null ) {
			boolean granted = false;
			if ( grantResults.length > 0 ) {
				granted = true;
				for(int i : grantResults) {
					if ( i != PackageManager.PERMISSION_GRANTED ) {
						granted = false;
						break;
					}
				}
			}
			geoCallback.invoke(geoOrigin, granted, false);
			geoCallback = null;
			geoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	/**
	 * Holds the WebView's pending geolocation callback and origin while the system permission
	 * request or the rationale dialog is open.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	private boolean resumed;
	@Override
	protected void onResume() {
		super.onResume();
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the back/forward list that onCreate restores when no NAVIGATION_PAGE extra is
		// present.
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

	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Raises the quota to twice the size the page asked for, so an estimate of 5 MB yields
			// 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if ( geolocationEnabled ) {
				// Both fine and coarse location must already be held for the page to get access at
				// once, without being remembered.
				if ( ContextCompat.checkSelfPermission(Html76587.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html76587.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
					callback.invoke(origin, true, false);
				} else {
					// The callback is stored first so the permission result or the dialog below
					// can answer it later.
					geoCallback = callback;
					geoOrigin = origin;
					// A rationale dialog is shown only when the system says the user declined
					// before. Cancelling it or pressing back reports denial to the page.
					if ( ActivityCompat.shouldShowRequestPermissionRationale(Html76587.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html76587.this, Manifest.permission.ACCESS_COARSE_LOCATION) ) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Yes button clicked
									ActivityCompat.requestPermissions(Html76587.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// since the permission was not granted, propagate this to the web view.
									geoCallback.invoke(geoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(Html76587.this);
						builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
						
					} else {
						ActivityCompat.requestPermissions(Html76587.this, locationPermissions, 1 );
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
	/**
	 * lastUrl records the last URL that was loaded, sent to another app or swallowed, so an
	 * about:blank navigation can replay it.
	 */
	private final class PageClient extends WebViewClient {
		String lastUrl = "";
		/**
		 * Acts only when the failure is the current main page, so failed subresources with other
		 * URLs are ignored. The view is blanked first, and the dialog is skipped while paused or
		 * finishing, since the window may be going away. Retry reloads pageUrl.
		 */
		private void showRetryDialog(final WebView view, String failedUrl) {
			if ( pageUrl != null && pageUrl.equals(failedUrl) ) {
				// show an error to the user, allowing them to cancel or retry
				view.loadUrl("about:blank");
				if ( resumed == false ) {
					return;
				}
				if ( isFinishing() == true ) {
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(Html76587.this);
				builder.setTitle("No Internet connection");
				builder.setMessage("Please check your connection and try again.");
				builder.setPositiveButton("Retry",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								if ( pageUrl != null ) {
									view.loadUrl(pageUrl);
								}
							}
						});
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Cancel button clicked
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		}
		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			// Clears the loading state, restores the refresh icon and flushes cookies. After a
			// failed load blanks the view, clearing history means onKeyDown finds nothing to go
			// back to and Back falls through to the activity.
			loading = false;
			if ( refreshItem != null ) {
				MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			if ( url.equals("about:blank") ) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The blank error page is left out so refresh and retry still target the real page.
			if ( ! url.equals("about:blank") ) {
				pageUrl = url;
			}
			loading = true;
			showLoadingState();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showRetryDialog(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int code = error.getErrorCode();
			showRetryDialog(view, request.getUrl().toString());
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// untrusted certificates are rejected like any other SSL error
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Returns true when the WebView must not load the URL itself. A null or empty URL is
		 * recorded in lastUrl and dropped; anything else is decided by handleUrl.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if ( url != null && ! url.equals("") ) {
				return handleUrl(view, Uri.parse(url));
			} else {
				lastUrl = url; 
			}
			return true;
		}

		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Records the URI before trying, so a later about:blank can replay it. Any exception
		 * counts as failure, and a toast appears only when notFoundMessageId is nonzero. Callers
		 * in handleUrl ignore the result and still return true.
		 */
		private boolean launchIntent(String action, Uri uri, int notFoundMessageId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch ( Exception e ) {
				// failed to launch in an app
				if ( notFoundMessageId != 0 ) {
					Toast.makeText(getApplicationContext(), notFoundMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Like launchIntent, but IntentUtils.createIntent builds the intent from the scheme, and
		 * failures always show the generic message.
		 */
		private boolean launchIntentUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch ( Exception e ) {
				// failed to launch in an app
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Checks run in order: app URIs, then the fixed schemes tel, sms/smsto, mailto, geo,
		 * market and vnd.youtube, each handed to another app and never loaded here. Then either
		 * the externalBrowser branch or the in-WebView branch runs. true means consumed; false
		 * lets the WebView load the URL.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if ( UriUtils.isAppUri(uri) ) {
				if ( ! IntentUtils.openAppUri(Html76587.this, uri) ) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			if ( "tel".equals(scheme) ) {
				launchIntent(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.toDialUri(uri), IntentBuilder.DIAL_PHONE), R.string.dialer_not_available);
				return true;
			}
			// With externalBrowser on, SMS links skip this and fall through to the external branch
			// below.
			if ( externalBrowser == false && ( "sms".equals(scheme) || "smsto".equals(scheme) ) ) {
				launchIntentUri(IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), scheme);
				return true;
			}
			if ( "mailto".equals(scheme) ) {
				launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL), R.string.no_email_clients_configured);
				return true;
			}
			if ( "geo".equals(scheme) ) {
				launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ( "market".equals(scheme) ) {
				launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ( "vnd.youtube".equals(scheme) ) {
				launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.DISPLAY_VIDEO), R.string.no_app_found_to_open_url);
				return true;
			}

			// Web URIs still load in the WebView here. Other URIs are converted by
			// IntentBuilder.toExternalUri and opened through IntentUtils.openInBrowser. If
			// conversion throws, appUriReady stays false and one of the toasts below reports the
			// best display form available.
			if ( externalBrowser ) {
				Uri appUri = null;
				String appUrl = null;
				boolean appUriReady = false;
				try {
					if ( UriUtils.isWebUri(uri) ) {
						lastUrl = url;
						return false;
					}
					// try to load this as a native app link first
					appUri = IntentBuilder.toExternalUri(uri);
					appUrl = appUri.toString();
					appUriReady = true;
				} catch ( Exception e ) {
				}
				if ( appUriReady ) {
					try {
						try {
							IntentUtils.openInBrowser(view.getContext(), appUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = appUrl;
						return true;
					} catch ( Exception e ) {
					}
				}
				if ( UriUtils.isWebUri(uri) ) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
				if ( appUri != null ) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(appUri)), Toast.LENGTH_SHORT).show();
					lastUrl = appUrl;
					return true;
				}
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = url;
				return true;
			} else {
				// This asset URL is always let through to the WebView.
				if ( "file:///android_asset/webkit/".equals(url) ) {
					return false;
				}
				// A navigation to about:blank replays lastUrl. If it had one of the listed app
				// schemes, such as "tel:123", it is dispatched again through handleUrl; otherwise
				// it is loaded in the view.
				if ( "about:blank".equalsIgnoreCase(url) ) {
					boolean appScheme = false;
					Uri possibleLastUrl = Uri.parse(lastUrl);
					if ( possibleLastUrl != null ) {
						String lastScheme = possibleLastUrl.getScheme();
						appScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
					}
					if ( appScheme ) {
						handleUrl(view, possibleLastUrl);
						return true;
					}
					view.loadUrl(lastUrl);
					return true;
				}
				// Every other URL is recorded and loaded in the WebView.
				lastUrl = url;
				return false;
			}
		}
	}
}
