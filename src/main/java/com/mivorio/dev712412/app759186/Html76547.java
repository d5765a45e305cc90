/*
 * Hosts a WebView that shows bundled HTML or a configured start page inside an ad-supported
 * activity, and sends non-web links out to other apps. onCreate sets up the WebView, attaches
 * PageClient for navigation and errors and ChromeClient for storage quota and geolocation prompts,
 * then chooses what to load from an intent extra, saved state or a string resource. PageClient
 * keeps the last handled URL in lastUrl and the shown page in currentUrl, which the refresh item
 * and retry dialog reuse. A geolocation prompt that needs a runtime permission parks its WebView
 * callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers
 * request code 1.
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

public class Html76547 extends MivorioActivity {
	WebView webView;

	/**
	 * Requested together under request code 1, and geolocation is allowed only if every entry
	 * comes back granted.
	 */
	private static String[] locationPermissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Static, so one instance serves every activity instance; shouldShowAds asks it with the key
	 * "none".
	 */
	private static MivorioActivity.AdGate accessChecker = new MivorioActivity.AdGate();

	/**
	 * Last non-blank page the WebView started loading; refresh and Retry reload it, and
	 * showRetryDialog compares failing URLs with it.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; showRetryDialog builds no dialog while it is false.
	 */
	private boolean resumed;

	int defaultState = -1;
	private int lastCode = -1;
	/**
	 * When true, web links load in place and other links are converted and opened in a browser;
	 * when false, sms and smsto links go through openIntentUri instead.
	 */
	private boolean externalLinks = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu built during a load can show
	 * the progress view at once.
	 */
	private boolean loading = false;
	/**
	 * Checked in onCreate for the WebView setting and in ChromeClient for prompts; while false
	 * every origin is refused.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch for built-in zoom, zoom support, overview mode and wide viewport together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Held from the permission request until its result arrives, then invoked and cleared with
	 * pendingGeoOrigin.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected boolean shouldShowAds() {
		return accessChecker.isEnabled(this, "none");
	}

	@Override
	protected void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Html76547_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html76547_activity_title);

		// Created before any load so the sync calls in onResume, onPause and onPageFinished find
		// an instance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());

		// Read once here, so changing geolocationEnabled after onCreate does not turn on the
		// WebView setting.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookie acceptance need Lollipop or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays on while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);

		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// The WebView saves nothing itself: the URL goes to an app that views its MIME type, then
		// to a browser, and a toast appears if neither can be started.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(final String url, String userAgent, String contentDisposition,
				String mimetype, long contentLength) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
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

		String navPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navPage = intent.getStringExtra("com.mivorio.dev712412.app759186.NAVIGATION_PAGE");
		}

		if (navPage != null && !navPage.equals("")) {
			String url = "file:///android_asset/Html76547" + navPage;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Html76547_webview_content));
		}

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Null until onCreateOptionsMenu runs, which is why updateRefreshItem and onPageFinished check
	 * it first.
	 */
	MenuItem refreshItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);

		// A page may have started before the menu existed, so the progress view is applied here to
		// catch up.
		if (loading) {
			updateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Swaps the refresh icon for a progress layout; onPageFinished puts the icon back by clearing
	 * the action view.
	 */
	protected void updateRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh: {
			if (webView != null) {
				// currentUrl is preferred because after a failure the view shows about:blank, and
				// reload would only reload that blank page.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				}
				else {
					webView.reload();
				}
			}

			return true;
		}

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves WebView history into the bundle that onCreate restores when no navigation extra is
		// given.
		webView.saveState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Decides for each URL whether the WebView loads it or another app gets it, and drives the
	 * loading flag, refresh view and retry dialog.
	 */
	private final class PageClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed: returning true keeps the WebView from loading
			// anything.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrlLoading(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer overload; it takes the request's URI down the same path as the string version.
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Returns true when the URL is consumed here and false when the WebView should load it.
		 * Branches are tried in order: app URIs, tel, sms/smsto without externalLinks, mailto,
		 * geo, market, vnd.youtube, the externalLinks conversion, the webkit asset page,
		 * about:blank recovery, then a normal load.
		 */
		private boolean handleUrlLoading(WebView view, final Uri uri) {
			String protocol = uri.getScheme();
			String url = uri.toString();
			boolean isActionUri = UriUtils.isAppUri(uri);

			if (isActionUri) {
				// Even when opening fails, only a toast is shown and the URL is still consumed.
				if (!IntentUtils.openAppUri(Html76547.this, uri)) {
					Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
						Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();

				return true;
			}
			else if ("tel".equals(protocol)) {
				// tel links are first turned into dial form and opened with ACTION_DIAL rather
				// than calling directly.
				startIntentWithFallback(Intent.ACTION_DIAL,
					IntentBuilder.buildUri(UriUtils.toDialUri(uri), IntentBuilder.DIAL_PHONE),
					R.string.dialer_not_available);
				return true;

			} else if (!externalLinks &&
				("sms".equals(protocol) || "smsto".equals(protocol))) {

				openIntentUri(IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), protocol);
				return true;

			} else if ("mailto".equals(protocol)) {
				startIntentWithFallback(Intent.ACTION_VIEW,
					IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL),
					R.string.no_email_clients_configured);
				return true;

			} else if ("geo".equals(protocol)) {
				startIntentWithFallback(Intent.ACTION_VIEW,
					IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL),
					R.string.no_app_found_to_open_map_location);
				return true;

			} else if ("market".equals(protocol)) {
				startIntentWithFallback(Intent.ACTION_VIEW,
					IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE),
					R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(protocol)) {
				startIntentWithFallback(Intent.ACTION_VIEW,
					IntentBuilder.buildUri(uri, IntentBuilder.DISPLAY_VIDEO),
					R.string.no_app_found_to_open_url);
				return true;
			} else if (externalLinks) {
				Uri newUri = null;
				String newUrl = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}

					newUri = IntentBuilder.toExternalUri(uri);
					newUrl = newUri.toString();

					try {
						IntentUtils.openInBrowser(view.getContext(), newUrl);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
							Toast.LENGTH_SHORT).show();
					}

					lastUrl = newUrl;
					return true;
				}
				catch (Exception e) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.toDisplayString(uri))),
							Toast.LENGTH_SHORT).show();
					}
					else if (newUri != null) {
						Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)),
							Toast.LENGTH_SHORT).show();

						lastUrl = newUrl;
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
					}

					lastUrl = url;
					return true;
				}
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// try to recover
				Uri previousUri = Uri.parse(lastUrl);
				if (previousUri != null) {
					protocol = previousUri.getScheme();
					// If the previous URL used one of the external schemes it is dispatched
					// through this method again; otherwise lastUrl is loaded back into the
					// WebView.
					if ("mivorio".equals(protocol)
						|| "tel".equals(protocol)
						|| "mailto".equals(protocol)
						|| "geo".equals(protocol)
						|| "market".equals(protocol)
						|| "vnd.youtube".equals(protocol)
						|| "sms".equals(protocol)
						|| "smsto".equals(protocol)) {

						handleUrlLoading(view, previousUri);
					}
					else {
						// go back instead
						view.loadUrl(lastUrl);
					}
				}
				else {
					// go back instead
					view.loadUrl(lastUrl);
				}

				return true;
			}
			else {
				lastUrl = url;
				return false;
			}
		}

		/**
		 * Written by most branches and the intent helpers; read only by the about:blank recovery.
		 */
		String lastUrl = "";

		/**
		 * Records the URI, then starts the intent from IntentUtils.createIntent; any exception
		 * becomes a generic toast and false.
		 */
		private boolean openIntentUri(Uri url, String protocol) {
			lastUrl = url.toString();

			try {
				Intent intent = IntentUtils.createIntent(url, protocol);

				startActivity(intent);
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}

			return true;
		}

		/**
		 * Returns true only if startActivity did not throw; a message of 0 suppresses the failure
		 * toast.
		 */
		private boolean startIntentWithFallback(String action, Uri url, int message) {
			lastUrl = url.toString();

			try {
				Intent intent = new Intent(action, url);

				startActivity(intent);

				return true;
			}
			catch (Exception e) {
				if (message != 0) {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the real page after showRetryDialog
			// blanks the view.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			loading = true;

			updateRefreshItem();
		}

		/**
		 * Acts only when the failing URL equals currentUrl, so errors for any other URL, such as a
		 * subresource, leave the page alone.
		 */
		private void showRetryDialog(final WebView view, String failingUrl) {
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				// Hides the error page; when about:blank finishes, onPageFinished clears history
				// so Back has no earlier entry to return to.
				view.loadUrl("about:blank");

				if (resumed && !isFinishing()) {
					AlertDialog.Builder alert = new AlertDialog.Builder(Html76547.this);

					alert.setTitle("No Internet connection");
					alert.setMessage("Please check your connection and try again.");
					alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// currentUrl is read at click time, so it is the page current when
							// Retry is pressed.
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});

					alert.create().show();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showRetryDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
			WebResourceError error) {
			error.getErrorCode();

			showRetryDialog(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Ends a load: clears the loading flag, restores the refresh icon and flushes cookies to
		 * storage.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			loading = false;

			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, null);
			}

			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}
	}

	private final class ChromeClient extends WebChromeClient {

		/**
		 * Always grants twice the estimated size whatever the current quota, e.g. an estimate of 5
		 * MB yields a 10 MB quota.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
			long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Set the quota to handle database quota exceptions
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			boolean has = ContextCompat.checkSelfPermission(Html76547.this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(Html76547.this, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;

			if (has) {
				callback.invoke(origin, true, false);
			} else {
				// Stored before requesting because the answer arrives later in
				// onRequestPermissionsResult.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;

				boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(Html76547.this, Manifest.permission.ACCESS_FINE_LOCATION)
					|| ActivityCompat.shouldShowRequestPermissionRationale(Html76547.this, Manifest.permission.ACCESS_COARSE_LOCATION);
				// When no rationale is needed the system request goes out directly.
				if (!shouldShow) {
					ActivityCompat.requestPermissions(Html76547.this, locationPermissions, 1);
					return;
				}

				String message = getString(R.string.location_permission_request);
				// Cancel denies at once; OK starts the permission request, whose result answers
				// the callback later.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Html76547.this, locationPermissions, 1);
							break;
						}
					}
				};

				// Dismissing the dialog by Back or touching outside counts as a denial.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};

				new AlertDialog.Builder(Html76547.this)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, listener)
					.setNegativeButton(android.R.string.cancel, listener)
					.setOnCancelListener(cancelListener)
					.create().show();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (pendingGeoCallback != null && pendingGeoOrigin != null) {
				boolean allow = false;

				if (grantResults.length > 0) {
					allow = true;
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							allow = false;
							break;
						}
					}
				}

				pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
				pendingGeoCallback = null;
				pendingGeoOrigin = null;

				return;
			}
		}
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void refreshAds() {
		super.refreshAds();

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	// Calls a public no-argument WebView method by name, ignoring it where unavailable
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				java.lang.reflect.Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	protected void onResume() {
		// Resumes the WebView and cookie syncing before resumed is set, so retry dialogs are
		// allowed again.
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
