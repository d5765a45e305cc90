/*
 * Shows bundled or remote HTML pages in a WebView inside a MivorioActivity screen, and decides for
 * each tapped link whether the WebView loads it or another app handles it. The WebViewClient
 * subclass makes that per-URL choice and records the last URL it handled. It also keeps homeUrl
 * and the loading flag, which the refresh menu item uses to show a spinner. When the main page
 * fails to load, it swaps in about:blank and offers a retry dialog. The WebChromeClient subclass
 * answers geolocation prompts and parks the callback and origin in fields;
 * onRequestPermissionsResult answers those later and clears them. onCreate wires the clients,
 * settings and download handling before the first load, and the lifecycle methods pause and resume
 * the WebView and cookie syncing.
 */
package com.mivorio.dev712412.app759186;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import java.lang.reflect.Method;

public class Html76569 extends MivorioActivity {
	
	@Override
	public final String[] getActivityClasses() {
        // Reads the string-array resource on every call; nothing is cached.
        return getResources().getStringArray(com.mivorio.dev712412.app759186.R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html76569_activity_title);
	}

	/**
	 * Static, so every instance of this activity shares one gate; shouldShowAds queries it with
	 * the key "none".
	 */
	private static MivorioActivity.AdGate appHelper = new MivorioActivity.AdGate();
	
	@Override
	protected final boolean shouldShowAds() {
		return appHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public final void refreshAds() {
		super.refreshAds();
		// Reloads the content-area ad after the base refresh, using the same call that ends
		// onCreate.
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	int defaultIndex = -1;
	private int selectedIndex = -1;
	/**
	 * Stays null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshItem;
	/**
	 * Set by onPageStarted for every page except about:blank. Refresh and Retry reload it, and
	 * load errors are matched against it to decide whether the main page failed.
	 */
	private String homeUrl;
	/**
	 * When false, unmatched links load in the WebView. When true, web links still load in the
	 * WebView but other links are converted and opened in the browser, and sms links also take
	 * that path.
	 */
	private boolean externalLinks = false;
	/**
	 * True from onPageStarted until onPageFinished; lets a menu created mid-load show the spinner
	 * at once.
	 */
	private boolean loading = false;
	/**
	 * When false, onCreate never enables geolocation and the prompt handler denies every origin.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives four zoom-related settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * onPageFinished undoes this by setting the action view back to null, which restores the plain
	 * icon.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
		}
	}
	
	WebView webView;
    
    /**
     * True only between onResume and onPause; the connection-error dialog is shown only while this
     * is true and the activity is not finishing.
     */
    private boolean resumed;
    
    private final class UrlWebViewClient extends WebViewClient {
    	/**
    	 * Last URL this client handled or handed off; a later about:blank request is redirected
    	 * back to it.
    	 */
    	String lastUrl = "";
    	
		@Override
    	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is recorded and consumed by returning true, so the WebView does
			// not navigate.
			if (url != null && !url.equals("")) {
				Uri uri = Uri.parse(url);
				return shouldOpenUri(view, uri);
			} else {
				lastUrl = url;
				return true;
			}
    	}

		/**
		 * Returns true when the link is consumed here and false to let the WebView load it.
		 * Schemes are checked in a fixed order: app URIs, tel, sms/smsto, mailto, geo, market and
		 * vnd.youtube; only then does externalLinks decide the rest.
		 */
		private boolean shouldOpenUri(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// See if this is a special URL
			if (UriUtils.isAppUri(uri)) {
				// A failed open shows a toast with the URI's display form; the URI is still
				// recorded and the click consumed.
				if (!IntentUtils.openAppUri(Html76569.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Uses ACTION_DIAL, so the dialer opens with the number but the user must place
				// the call.
				startIntentAction(
						Intent.ACTION_DIAL, 
						IntentBuilder.buildUri(UriUtils.toDialUri(uri), IntentBuilder.DIAL_PHONE),
						R.string.dialer_not_available
						);
				return true;
			} else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalUri(IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentAction(
						Intent.ACTION_VIEW,
						IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL),
						R.string.no_email_clients_configured
						);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentAction(
						Intent.ACTION_VIEW,
						IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL),
						R.string.no_app_found_to_open_map_location
						);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentAction(
						Intent.ACTION_VIEW, 
						IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE),
						R.string.no_app_found_to_open_market_link
						);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentAction(
						Intent.ACTION_VIEW, 
						IntentBuilder.buildUri(uri, IntentBuilder.DISPLAY_VIDEO),
						R.string.no_app_found_to_open_url
						);
				return true;
			} else if (!externalLinks) {
				// Returned without touching lastUrl, so a later about:blank still points at the
				// previous page.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(url)) {
					Uri lastUri = Uri.parse(lastUrl);
					String lastScheme = (lastUri == null ? null : lastUri.getScheme());
					if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						shouldOpenUri(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				} else {
					// open link in webview
					lastUrl = url;
					return false;
				}
			} else {
				// open link in external browser
				Uri failingUri = null;
				try {
					// Web URIs keep loading inside the WebView even in external mode; only other
					// schemes are handed out.
					if (UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					}
					failingUri = IntentBuilder.toExternalUri(uri);
					String newUrl = failingUri.toString();
					
					try {
						// Try to open in browser 
						IntentUtils.openInBrowser(view.getContext(), newUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = newUrl;
					return true;
				} catch (Exception e) {
				}
				// Chooses the message: a web URI shows its formatted form, a converted URI shows
				// the converted form and is recorded instead, and anything else shows the
				// original. Every path returns true.
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else if (failingUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(failingUri)), Toast.LENGTH_SHORT).show();
					lastUrl = failingUri.toString();
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = url;
				return true;
			}
		}
		
		/**
		 * Builds the intent through IntentUtils.createIntent with the scheme. lastUrl is recorded
		 * before the launch, so it stays set even when no app is found.
		 */
		private boolean openExternalUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent i = IntentUtils.createIntent(uri, scheme);
				startActivity(i);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
    	
		/**
		 * Records the URI before launching. Any exception becomes a toast, unless errorStringId is
		 * 0, and the method returns false. Callers ignore the result and still consume the link.
		 */
		private boolean startIntentAction(String action, Uri uri, int errorStringId) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} catch (Exception e) {
				if (errorStringId != 0) {
					Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}						
	    }
		
		@Override
		public final void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public final void onPageFinished(WebView view, String url) {
			// Clears the spinner and flushes cookies to storage after every page, including the
			// blank one.
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, null);
			}
	    	CookieSyncManager.getInstance().sync();
	    	// about:blank is what showConnectionError loads; clearing history then makes canGoBack
	    	// false, so Back leaves the activity instead of stepping behind the blank page.
	    	if (url.equals("about:blank")) {
	    		view.clearHistory();
	    	}
		}
		
		@Override
		public final void onPageStarted(android.webkit.WebView view, String url, android.graphics.Bitmap favicon) {
			// Skipping about:blank keeps homeUrl on the real page, so Retry and refresh can reload
			// it.
			if (!url.equals("about:blank")) {
				homeUrl = url;
			}
			loading = true;
			updateRefreshItem();
		}
		
		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
	    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Also fires for subresources, so the URL rather than the error code decides whether
			// to react.
			int errorCode = error.getErrorCode();
			String failingUrl = request.getUrl().toString();
			showConnectionError(view, failingUrl);
        }
		
		private void showConnectionError(WebView view, String failingUrl) {
			if (homeUrl != null && homeUrl.equals(failingUrl)) {
				// Show connection error dialog
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Html76569.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	if (homeUrl != null) {
	                    		view.loadUrl(homeUrl);
	                    	}
	                    }
	                });
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	dialog.dismiss();
	                    }
	                });
					builder.create().show();
				}
			}
		}
		
		@Override
		public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}
		
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return shouldOpenUri(view, uri);
		}
	};
	
    private final class WebChromeHandler extends WebChromeClient {
    	@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimate, so a 5 MB estimate yields a 10 MB quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}
    	
    	@Override
    	public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
    		// The third argument, false, means the answer is not retained, so each prompt is
    		// decided again.
    		if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html76569.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html76569.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
    				callback.invoke(origin, true, false);
    				return;	
				} else {
	    			// Stored for the dialog or onRequestPermissionsResult to answer later; a
	    			// second prompt before that answer overwrites them.
	    			locationCallback = callback;
	    			locationOrigin = origin;
		    		// When the system asks for an explanation first, a dialog appears. OK requests
		    		// the permissions, while Cancel or dismissing denies the origin.
		    		if (ActivityCompat.shouldShowRequestPermissionRationale(Html76569.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html76569.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
		    			String message = getString(R.string.location_permission_request);
		    			OnClickListener onClickListener = new OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html76569.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
					    			locationCallback.invoke(locationOrigin, false, false);
									break;
								}
							}
						};
						OnCancelListener onCancelListener = new OnCancelListener() {
		    				public void onCancel(DialogInterface dialog) {
				    			locationCallback.invoke(locationOrigin, false, false);
							}
		    			};
		    			AlertDialog.Builder builder = new AlertDialog.Builder(Html76569.this);
		    			builder.setMessage(message);
		    			builder.setPositiveButton(android.R.string.ok, onClickListener);
		    			builder.setNegativeButton(android.R.string.cancel, onClickListener);
		    			builder.setOnCancelListener(onCancelListener);
		    			builder.create().show();
		    		} else {
		    			// Request code 1 matches the check in onRequestPermissionsResult.
		    			ActivityCompat.requestPermissions(Html76569.this, locationPermissions, 1);
		    		}
				}
			} else {
				callback.invoke(origin, false, false);
			}
    	}
    }
    
    /**
     * Calls a public no-argument WebView method by name. If the method is missing or the call
     * fails, the exception is swallowed and nothing happens.
     */
    private void invokeWebViewMethod(String methodName) {
    	if (webView != null) {
		    try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
    	}
    }
    
    private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;
	
	private static String[] locationPermissions = new String[] {
		android.Manifest.permission.ACCESS_FINE_LOCATION,
		android.Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 1 with a pending callback is handled here; every other result goes to
		// the base class.
		if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
			boolean allGranted = true;
			// Empty results count as denied, and one denial denies all: [GRANTED, DENIED] gives
			// false.
			if (!(grantResults.length > 0)) {
				allGranted = false;
			} else {
			    for (int grantResult : grantResults) {
			        if (grantResult != PackageManager.PERMISSION_GRANTED) {
			            allGranted = false;
			            break;
			        }
			    }
			}
			locationCallback.invoke(locationOrigin, allGranted, false);
			// Cleared so a later result cannot call a callback that has already been answered.
			locationCallback = null;
			locationOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html76569_activity_title);
		
		// Must exist before the getInstance calls in onPageFinished, onResume and onPause.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are set before any load, so the first navigation already passes through
		// them.
		webView.setWebChromeClient(new WebChromeHandler());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		//Caching
		webView.getSettings().setDatabaseEnabled(true);
		// Builds the storage path from the package name under the app's data directory.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later, mixed content runs in compatibility mode and third-party
			// cookies are accepted.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		//Turn on web plugins
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		//Allow webview to zoom
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// The on-screen zoom buttons stay hidden whatever zoomEnabled is; pinch zoom follows
		// zoomEnabled.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Offers a download to any app that views its URL and MIME type, then falls back to the
		// browser, then to a toast. The WebView itself saves nothing.
		webView.setDownloadListener( new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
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
		
		String pageId = "";
		Intent i = getIntent();
		if (i != null) {
			pageId = i.getStringExtra("com.mivorio.dev712412.app759186.NAVIGATION_PAGE");
		}
		
		if (pageId != null && !pageId.equals("")) {
			String loadUrl = "file:///android_asset/Html76569" + pageId;
			webView.loadUrl(loadUrl);
		} else {
			// Saved state is used only when no page id is given; an explicit page always wins over
			// restored history.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);	
			} else {
				webView.loadUrl(getString(R.string.Html76569_webview_content));
			}
		}
		
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// If a page started loading before the menu existed, the spinner is shown right away.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resumes the WebView and cookie syncing; setting resumed lets connection-error dialogs
		// appear again.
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
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history while any exists; otherwise the default back handling
		// applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Loading homeUrl instead of reloading replaces a blank error page with the real
				// one; reload is used only before any page has started.
				if (homeUrl != null) {
					webView.loadUrl(homeUrl);
				} else {
					webView.reload();	
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override 
    public void onSaveInstanceState(Bundle out) {
    	super.onSaveInstanceState(out);
    	// Pairs with restoreState in onCreate, which uses it only when no page id is supplied.
    	webView.saveState(out);
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
