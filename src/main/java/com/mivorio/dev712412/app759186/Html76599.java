/*
 * Hosts one WebView that shows a bundled HTML asset page, a page restored from saved state, or a
 * default start URL, alongside a content ad. onCreate configures the WebView and picks the start
 * page, and WebPageClient sends each navigation through handleUrl: phone, mail, map, store, video
 * and app URIs go to other apps, while ordinary web URLs load in place. The client tracks lastUrl
 * and currentUrl so the refresh item, the retry dialog and about:blank navigations can return to
 * the right page. ChromeClient parks a geolocation prompt in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it under request code 1. onPause and
 * onResume forward to the WebView, start and stop cookie syncing, and flip the resumed flag that
 * gates the retry dialog.
 */
package com.mivorio.dev712412.app759186;

import android.annotation.TargetApi;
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
import java.lang.reflect.Method;

public class Html76599 extends MivorioActivity {
	/**
	 * Requested together under request code 1; location is allowed only when both are granted.
	 */
	private static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
	
	/**
	 * Shared by all instances of this activity; shouldShowAds asks it with the key "none".
	 */
	private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();
	
	WebView webView;
    int pageIndex = -1;
    MenuItem refreshItem;
    /**
     * Last URL whose load started, other than about:blank; refresh and the retry dialog reload it.
     */
    private String lastUrl;
    private int lastIndex = -1;
    /**
     * When true, handleUrl hands non-web URIs to an external browser, and sms and smsto links skip
     * their own branch and take that path too.
     */
    private boolean openExternally = false;
    /**
     * True only between onResume and onPause; the retry dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can show
     * progress at once.
     */
    private boolean pageLoading = false;
    /**
     * When false, onCreate leaves WebView geolocation off and every geolocation prompt is denied.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    
    /**
     * Hold a geolocation prompt that is waiting for the runtime permission result;
     * onRequestPermissionsResult answers them and then clears both.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    
    // Returns true if the path of the given URL has no parent-directory segments
    private static boolean hasNoParentSegments(String url) {
    	// Uri.getPath returns the decoded path, so an encoded ".." is also seen here.
    	String path = Uri.parse(url).getPath();
    	// A URL with no path counts as unsafe, and the caller falls back to the default page.
    	if (path == null) {
    		return false;
    	}
    	// Splits on both slash and backslash, so "/a/../b" and "\a\..\b" are both rejected.
    	for (String segment : path.split("[/\\\\]")) {
    		if ("..".equals(segment)) {
    			return false;
    		}
    	}
    	return true;
    }

    // Calls a no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebView(String methodName) {
     	if (webView != null) {
     		try {
     			// Looks up a public no-argument method; when it is missing or throws, the
     			// exception is swallowed and the call does nothing.
     			Method method = WebView.class.getMethod(methodName);
     			method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
     	}
    }

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html76599_activity_title);
	}
	
	@Override
	protected final boolean shouldShowAds() {
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public final void refreshAds() {
		super.refreshAds();
		// After the base refresh, reloads the content ad into contentAdLayout.
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	/**
	 * Swaps the refresh action for a progress layout; it does nothing until onCreateOptionsMenu
	 * has stored refreshItem.
	 */
	protected final void updateRefreshItem() {
        if (refreshItem != null) {
        	MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
        }
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Html76599_activity_title);
		
		// Creates the sync manager that onPause, onResume and onPageFinished later get through
		// getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);			
		}
		webView.setWebViewClient(new WebPageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Keeps the WebView databases in the app's own databases directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Lollipop and later allow mixed content in compatibility mode and accept third-party
		// cookies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives built-in zoom, zoom support, overview mode and wide viewport
		// together, while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads go to any app that handles the URL and MIME type, then to a browser, and only
		// then to a toast.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public final void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException ex) {
					try {
						IntentUtils.openInBrowser(webView.getContext(), url);
					} catch (android.content.ActivityNotFoundException ex2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// A non-empty NAVIGATION_PAGE extra names an asset page; otherwise saved WebView state is
		// restored, or the default content URL is loaded.
		String targetPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			targetPage = intent.getStringExtra("com.mivorio.dev712412.app759186.NAVIGATION_PAGE");
		}
		if (targetPage == null || targetPage.equals("")) {
			if (savedInstanceState != null) { 
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html76599_webview_content));
			}
		} else {
			String assetUrl = "file:///android_asset/Html76599" + targetPage;
			// Paths with a ".." segment are refused and the default content loads instead.
			if (hasNoParentSegments(assetUrl)) {
				webView.loadUrl(assetUrl);
			} else {
				webView.loadUrl(getString(R.string.Html76599_webview_content));
			}
		}
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so the page callbacks can later swap its action view between the progress layout
        // and none.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
        	updateRefreshItem();
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override 
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and reaches the default handling only when there is
		// nothing to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// After a load error the view shows about:blank, which never enters lastUrl,
					// so reloading lastUrl returns to the failed page where reload would not.
					if (lastUrl != null) {
						webView.loadUrl(lastUrl);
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
		// Pauses the WebView through reflection, so the call is skipped where the method is not
		// public.
		invokeWebView("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 matches the requestPermissions calls in ChromeClient, and other codes go to the
		// base class.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			// Location is allowed only if every requested permission was granted
			boolean granted = false;
			// An empty result array, as from an interrupted request, counts as a denial.
			if (grantResults.length > 0) {
				granted = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			// The last argument false means the WebView does not remember this answer for the
			// origin.
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override 
	protected void onResume() {
		super.onResume();
		invokeWebView("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate restores this state only when no target page extra is present.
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
    	public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
    			long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
   	    	// Grants twice the estimated size, so an estimate of 5 MB gives a quota of 10 MB.
   	    	quotaUpdater.updateQuota(estimatedSize * 2);
    	}
    	
    	@Override
    	public final void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
    		if (geolocationEnabled) {
    			// With both permissions already held, the origin is allowed at once.
    			if (ContextCompat.checkSelfPermission(Html76599.this, 
    					android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    					&& ContextCompat.checkSelfPermission(Html76599.this, 
    					android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
    				callback.invoke(origin, true, false);
    			} else {
    				// Stored before asking, so the permission result or the dialog can answer this
    				// prompt later.
    				pendingGeoCallback = callback;
    				pendingGeoOrigin = origin;
    				// Without a rationale to show, the permissions are requested directly;
    				// otherwise a dialog explains first, OK requests them, and Cancel or
    				// dismissing denies.
    				if (!ActivityCompat.shouldShowRequestPermissionRationale(Html76599.this, 
    						android.Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html76599.this, 
    						android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
    					// No explanation needed, we can request the permission
    					ActivityCompat.requestPermissions(Html76599.this, locationPermissions, 1);
    				} else {
    					String message = getString(R.string.location_permission_request);
    					DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html76599.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel denies the prompt without asking the system for the
									// permissions.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								}
							}};
							
							DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

								@Override
								public final void onCancel(DialogInterface dialog) {
									// Dismissing the dialog without a button also denies the
									// prompt.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								}};
								
							AlertDialog.Builder builder = new AlertDialog.Builder(Html76599.this);
							builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
								.setOnCancelListener(onCancelListener).create().show();
				        }
    			}
    		} else {
    			callback.invoke(origin, false, false);
    		}
    	}
    	
    }
	
	private final class WebPageClient extends WebViewClient {
		
		/**
		 * Last URL that handleUrl let through or sent to another app; an about:blank navigation
		 * uses it to go back there.
		 */
		String currentUrl = "";
		
		private void showRetryDialog(final WebView view, String url) {
			// Only an error for the page last started blanks the page; errors for any other URL
			// are ignored.
			if (lastUrl != null && lastUrl.equals(url)) {
				// onPageFinished clears the history once this blank page loads.
				view.loadUrl("about:blank");
				// The dialog opens only while the activity is resumed and not finishing.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Html76599.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
	
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// lastUrl still holds the failed URL, because onPageStarted ignores
							// about:blank.
							if (lastUrl != null) {
								view.loadUrl(lastUrl);
							}
						}});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
					builder.create().show();
				}
			}
		}
		
		/**
		 * Records the URI as currentUrl first, and returns false after a toast if no activity can
		 * be started.
		 */
		private boolean openExternalIntent(Uri parsedUri, String scheme) {
			currentUrl = parsedUri.toString();
			try {
				Intent intent = IntentUtils.createIntent(parsedUri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
		        //error launching activity
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			} 
			return false;
		}
		
		/**
		 * A true result means the WebView must not load the URL, and false lets it load. Checks
		 * run in order: app URIs, tel, sms and smsto, mailto, geo, market, vnd.youtube, then the
		 * openExternally path, the webkit asset folder, about:blank, and finally ordinary loading.
		 */
		private boolean handleUrl(WebView view, Uri parsedUri) {
			String scheme = parsedUri.getScheme();
			String url = parsedUri.toString();
			if (UriUtils.isAppUri(parsedUri)) {
				if (!IntentUtils.openAppUri(Html76599.this, parsedUri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsedUri)), Toast.LENGTH_SHORT).show();
				}
				currentUrl = parsedUri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// A tel link becomes a dial URI and opens the dialer with ACTION_DIAL, so no call
				// starts by itself.
				Uri dialUri = IntentBuilder.buildUri(UriUtils.toDialUri(parsedUri), IntentBuilder.DIAL_PHONE);
				startIntentForUrl(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalIntent(IntentBuilder.buildUri(parsedUri, IntentBuilder.DIAL_PHONE), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri intentUri = IntentBuilder.buildUri(parsedUri, IntentBuilder.SEND_EMAIL);
				startIntentForUrl(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentForUrl(Intent.ACTION_VIEW, IntentBuilder.buildUri(parsedUri, IntentBuilder.SEND_EMAIL),
						R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri intentUri = IntentBuilder.buildUri(parsedUri, IntentBuilder.DIAL_PHONE);
				startIntentForUrl(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri intentUri = IntentBuilder.buildUri(parsedUri, IntentBuilder.DISPLAY_VIDEO);
				startIntentForUrl(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {
				Uri parsedUrlIntent = null;
				String intentScheme = null;
				try {
					if (UriUtils.isWebUri(parsedUri)) {
						currentUrl = url;
						return false;
					}
					parsedUrlIntent = IntentBuilder.toExternalUri(parsedUri);
					intentScheme = parsedUrlIntent.toString();
					try {
				        IntentUtils.openInBrowser(view.getContext(), intentScheme);
					} catch (android.content.ActivityNotFoundException ex) {
				        //error launching activity
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				    }
					currentUrl = intentScheme;
					return true;
				} catch (Exception ex) {
				}
				if (UriUtils.isWebUri(parsedUri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, 
							UriUtils.formatUrl(UriUtils.toDisplayString(parsedUri))), Toast.LENGTH_SHORT).show();
				} else {
					// The URI converted but could not be opened, so the toast names the converted
					// form.
					if (parsedUrlIntent != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, 
							UriUtils.toDisplayString(parsedUrlIntent)), Toast.LENGTH_SHORT).show();
						currentUrl = intentScheme;
						return true;
					}
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, 
						UriUtils.toDisplayString(parsedUri)), Toast.LENGTH_SHORT).show();
				}
				currentUrl = url;
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// A navigation to about:blank sends an external-scheme currentUrl back through
				// handleUrl, and reloads any other currentUrl in the view.
				Uri parsedCurrentUri = Uri.parse(currentUrl);
				String currentScheme = null;
				if (parsedCurrentUri != null) {
					currentScheme = parsedCurrentUri.getScheme();
				}
				if ("mivorio".equals(currentScheme) || "tel".equals(currentScheme) || "mailto".equals(currentScheme) 
						|| "geo".equals(currentScheme) || "market".equals(currentScheme) || "vnd.youtube".equals(currentScheme) 
						|| "sms".equals(currentScheme) || "smsto".equals(currentScheme)) {
					handleUrl(view, parsedCurrentUri);
				} else {
					view.loadUrl(currentUrl);
				}
				return true;
			} else {
				currentUrl = url;
				return false;
			}
		}
		
		/**
		 * Returns true when the activity starts; a toast id of 0 leaves a failure silent.
		 */
		private boolean startIntentForUrl(String action, Uri parsedUri, int toastMessageId) {
			currentUrl = parsedUri.toString();
			try {
				Intent intent = new Intent(action, parsedUri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (toastMessageId != 0) {
					Toast.makeText(getApplicationContext(), toastMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		@Override
		public final void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public final void onPageFinished(WebView view, String url) {
        	// Clears the loading state, removes the progress view and flushes cookies.
        	pageLoading = false;
        	if (refreshItem != null) {
        		MenuItemCompat.setActionView(refreshItem, null);
        	}
        	CookieSyncManager.getInstance().sync();
			// Clearing history once the error blank page loads stops the back key from stepping
			// through it or earlier pages.
			if (url.equals("about:blank")) {
                view.clearHistory();
            }
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is kept out so lastUrl still points at the failed page for refresh and
			// retry.
			if (!url.equals("about:blank")) {
				lastUrl = url;
			}
			pageLoading = true;
        	updateRefreshItem();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
            // Older callback; it takes the same retry path as the request-based one below.
            showRetryDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showRetryDialog(view, request.getUrl().toString());
		}
		
		@Override
		public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override 
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri parsedUri = request.getUrl();
            // The request-based overload sends its URI through the same handleUrl rules.
            return handleUrl(view, parsedUri);
		}
		
		@Override 
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri parsedUri;
			// A null or empty URL is consumed and never loaded.
			if (url == null || url.equals("")) {
				currentUrl = url;
				return true;
			} else {
				parsedUri = Uri.parse(url);
				return handleUrl(view, parsedUri);
			}
		}
		
	}

}
