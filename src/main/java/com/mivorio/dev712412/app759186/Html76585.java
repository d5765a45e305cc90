/*
 * Hosts a WebView that shows bundled HTML pages or a default content URL, and sends phone, mail,
 * map, store, video and app links to other apps. PageWebViewClient decides which URLs stay in the
 * WebView and which become intents. It records each one in lastUrl so that a later about:blank
 * navigation can replay it. PageChromeClient grants storage quota and handles geolocation prompts,
 * parking the WebView callback in geoCallback and geoOrigin until onRequestPermissionsResult
 * answers it. homeUrl, set as pages start, drives both the refresh item and the retry dialog on
 * load errors. pageLoading and refreshItem keep the progress spinner right whether the menu is
 * built before or during a load.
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
import java.lang.reflect.Method;

public class Html76585 extends MivorioActivity {
    /**
     * Passed with request code 1; both must already be granted for a geolocation prompt to be
     * allowed without asking.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Static, so every instance shares one gate; shouldShowAds consults it.
     */
    private static MivorioActivity.AdGate helper = new MivorioActivity.AdGate();

    WebView webView;
        MenuItem refreshItem;
    
    int loadingState = -1;

    private int lastState = -1;
    /**
     * When true, sms links are not handled specially and every remaining non-web URL is sent to an
     * external browser instead of the WebView.
     */
    private boolean openExternally = false;
    
    
    /**
     * The last non-blank URL whose load started; null until the first page starts. Refresh reloads
     * it and the error dialog's Retry reloads it.
     */
    private String homeUrl;
    /**
     * True between onPageStarted and onPageFinished, so a menu created mid-load can still show the
     * spinner.
     */
    private boolean pageLoading = false;
    
    /**
     * True between onResume and onPause; the load-error dialog is only shown while it is true.
     */
    private boolean resumed;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Hold the pending WebView geolocation request while the rationale or system permission dialog
     * is open; both are cleared once onRequestPermissionsResult answers.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it. Any lookup or invocation
	 * failure is swallowed, so a name the WebView lacks is simply a no-op; a null webView is
	 * skipped.
	 */
	private void invokeWebViewMethod(String methodName){	    
		if (webView != null){
			try {
	            Method method = WebView.class.getMethod(methodName);
	            method.invoke(webView);
	        } catch (NoSuchMethodException ignored) {
	        } catch (IllegalAccessException ignored) {
	        } catch (InvocationTargetException ignored) {
	        }
	    }
	}
		
	
    private final class PageChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimated size, e.g. an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Check if we already have both location permissions
                boolean hasFine = ContextCompat.checkSelfPermission(Html76585.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean hasCoarse = ContextCompat.checkSelfPermission(Html76585.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                // Both permissions are required; with only coarse location granted the request
                // still goes through the permission flow.
                if (hasFine && hasCoarse) {
                    // We have permission to access location, so allow it
                    callback.invoke(origin, true, false);
                    return;
                }

                // Need to ask permission
                geoCallback = callback;
                geoOrigin = origin;

                // Explain first if a rationale should be shown before the runtime permission dialog
                boolean showRationale =
                        ActivityCompat.shouldShowRequestPermissionRationale(Html76585.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(Html76585.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                // With no rationale needed, the system dialog opens directly; request code 1 is
                // what onRequestPermissionsResult matches on.
                if (!showRationale) {
                    ActivityCompat.requestPermissions(Html76585.this, locationPermissions, 1);
                    return;
                }

                // Display a dialog to explain why we need the permission
                String message = getString(R.string.location_permission_request);
                // One listener serves both buttons: OK moves on to the system permission request,
                // Cancel denies. The false third argument to invoke asks the WebView not to
                // remember the decision.
                DialogInterface.OnClickListener proceedCallback = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Deny geolocation request
                                geoCallback.invoke(geoOrigin, false, false);
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch runtime permission request
                                ActivityCompat.requestPermissions(Html76585.this, locationPermissions, 1);
                                break;
                        }
                    }
                };
                // Dismissing the dialog without a button also denies, so the page is not left
                // waiting for an answer.
                DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                new AlertDialog.Builder(Html76585.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, proceedCallback)
                        .setNegativeButton(android.R.string.cancel, proceedCallback)
                        .setOnCancelListener(cancelCallback)
                        .create()
                        .show();
            } else {
                // Geolocation is disabled, so deny request
                callback.invoke(origin, false, false);
            }
        }
    }
	
	private final class PageWebViewClient extends WebViewClient {
		/**
		 * Target replayed when the WebView asks for about:blank; updated by every branch of
		 * handleUrlOverride except the asset base URL.
		 */
		String lastUrl = "";

		/**
		 * Only acts when the failing URL equals homeUrl, so failures of other URLs leave the page
		 * alone. The page is replaced with about:blank, and the dialog is skipped while the
		 * activity is in the background or finishing.
		 */
		private void handleLoadError(final WebView view, String url){
			if (homeUrl != null && homeUrl.equals(url)) {
				// Loading about:blank does not overwrite homeUrl in onPageStarted, so Retry
				// reloads the URL that failed.
				view.loadUrl("about:blank");

				if (! resumed || isFinishing()) return;

				DialogInterface.OnClickListener onRetry = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (homeUrl != null) {
							view.loadUrl(homeUrl);
						}
					}
				};

				DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				};

				new AlertDialog.Builder(Html76585.this)
						.setTitle("No Internet connection")
						.setMessage("Please check your connection and try again.")
						.setPositiveButton("Retry", onRetry)
						.setNegativeButton("Cancel", onCancel)
						.create()
						.show();
			}
		}

		/**
		 * Records the URI as lastUrl before trying, then starts the intent. Any exception returns
		 * false and shows a toast, unless failMessageId is 0.
		 */
		private boolean launchIntent(String action, Uri uri, int failMessageId){
			lastUrl  = uri.toString();
			
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch (Exception e) {
				if (failMessageId != 0) {
					Toast.makeText(getApplicationContext(), failMessageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
			
			return true;
		}
		
		/**
		 * Same pattern as launchIntent, but the intent comes from IntentUtils and the failure
		 * toast is always shown.
		 */
		private boolean openInExternalApp(Uri uri, String scheme){
			lastUrl  = uri.toString();
			
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			
			return true;
		}
		
		/**
		 * Returns true when the URL was handled outside the WebView or redirected, and false to
		 * let the WebView load it. The order matters: app URIs first, then fixed schemes, then the
		 * openExternally branch, then the asset base, about:blank and plain URLs.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri){
			String scheme = uri.getScheme();
			String urlString = uri.toString();


			// A failed app URI only produces a toast; true is still returned so the WebView never
			// tries to load it.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openAppUri(Html76585.this, uri)) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl  = uri.toString();
				return true;
			}

			// The result of launchIntent is ignored: true is returned whether or not an app was
			// found, so the WebView never loads these schemes itself.
			if ("tel".equals(scheme)){
				launchIntent(Intent.ACTION_DIAL,
						IntentBuilder.buildUri(UriUtils.getPhoneNumber(uri), IntentBuilder.DIAL_PHONE), R.string.dialer_not_available);
				return true;
			} else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme) ) ) {
				openInExternalApp(IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), scheme);
				return true;
			} else if ("mailto".equals(scheme)){
				launchIntent(Intent.ACTION_VIEW,
						IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)){
				launchIntent(Intent.ACTION_VIEW,
						IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)){
				launchIntent(Intent.ACTION_VIEW,
						IntentBuilder.buildUri(uri, IntentBuilder.DISPLAY_VIDEO), R.string.no_app_found_to_open_url);
				return true;
			} else if (openExternally) {

				String fallbackUrl = null;
				Uri fallbackUri = null;
				try {
					// No other special scheme, so check for normal http/https
					if (UriUtils.isWebUri(uri)) {
						lastUrl  = urlString;
						return false;
					}

					fallbackUri = IntentBuilder.toExternalUri(uri);

					fallbackUrl = fallbackUri.toString();
					try {
						IntentUtils.openInBrowser(view.getContext(), fallbackUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = fallbackUrl;
					return true;

				} catch (Exception ignored) {
				}
				// Reached only after the try block threw. The message names the converted URI when
				// one was built, otherwise the original.
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else if (fallbackUri != null){
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
					lastUrl = fallbackUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl  = urlString;
				return true;

			} else if ("file:///android_asset/webkit/".equals(urlString)){
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)){
				// The blank page is never loaded directly; instead the last recorded URL is
				// replayed.
				uri = Uri.parse(lastUrl);

				if (uri != null) {
					boolean isSpecialScheme = false;
					String lastScheme = uri.getScheme();
					// If the recorded URL has one of these schemes it is dispatched to its app
					// again through handleUrlOverride, rather than loaded as a page.
					if ("mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme) ) {
						isSpecialScheme = true;
					}

					if (isSpecialScheme) {
						handleUrlOverride(view, uri);
						return true;
					}
				}

				// Reloads the recorded URL in the WebView; returning true keeps the blank page
				// itself from loading.
				view.loadUrl(lastUrl);
				return true;

			} else {
				// Plain URLs are recorded and left for the WebView to load.
				lastUrl  = urlString;
				return false;
			}
		}
		
		/**
		 * Newer-platform entry point; it runs the same routing as the string variant.
		 */
		@Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		    return handleUrlOverride(view, request.getUrl());
        }
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			// A null or empty URL is blocked and recorded as lastUrl without further routing.
			if (url == null || url.equals("")){
				lastUrl = url;
				return true;
			} else {
				Uri uri = Uri.parse(url);

				return handleUrlOverride(view, uri);
			}
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
  	    	// about:blank is excluded so the error page never replaces homeUrl; the spinner starts
  	    	// for every page.
  	    	if (!url.equals("about:blank")) {
  	    	  homeUrl = url;
  	    	}
			pageLoading = true;
			applyRefreshIcon();
  	    }
  	
  	    @Override
  	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
  	    }

		/**
		 * This variant can report failures of other requests too; handleLoadError's homeUrl
		 * comparison decides whether the page is blanked.
		 */
		@TargetApi (Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// The error code is read but not used
			error.getErrorCode();
			String url = request.getUrl().toString();

			handleLoadError(view, url);
		}
        
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
        	super.onReceivedSslError(view, handler, error);
        }
  	    
  	    @Override
  	    public void onPageFinished(WebView view, String url) {
  	    	// Clears the loading state and removes the spinner from the refresh item, then flushes
  	    	// cookies.
  	    	pageLoading = false;

  	    	if (refreshItem != null) {
  				MenuItemCompat.setActionView(refreshItem, null);
  			}
  	
  	    	CookieSyncManager.getInstance().sync();

  	    	// Probably loading error page
  	    	if (url.equals("about:blank")) {
  	    	  // Clearing history after the blank error page keeps the back key from stepping onto
  	    	  // it.
  	    	  view.clearHistory();
  	    	}
  	    }
  	    
  	    @Override
  	    public void onLoadResource(WebView view, String url) {
  	    }
	}
	
	/**
	 * Swaps the refresh item for a progress layout. It does nothing before the menu exists;
	 * onCreateOptionsMenu checks pageLoading to cover that order.
	 */
	protected final void applyRefreshIcon(){
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
		}
	}
	
	@Override
	public void onBackPressed(){
	    super.onBackPressed();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	      super.onSaveInstanceState(outState);
	      // The saved WebView state lets onCreate restore it when no page was passed in the
	      // intent.
	      webView.saveState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Html76585_activity_title);

				
		// Created before any page loads, since onPageFinished, onResume and onPause all call
		// getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		// Both clients are installed before any loadUrl, so the first navigation already goes
		// through them.
		webView.setWebChromeClient(new PageChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageWebViewClient());
				
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		
		webView.getSettings().setDomStorageEnabled(true);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later, mixed content uses compatibility mode and third-party cookies
			// are accepted.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled drives four settings; the on-screen zoom buttons are hidden in every case.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// First offers the download URL to an app for its MIME type, then falls back to a browser,
		// then to a toast.
		webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            	Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
            	downloadIntent.setDataAndType(Uri.parse(url), mimetype);
            	try {
            		startActivity(downloadIntent);
            	} catch (ActivityNotFoundException e) {
					try {
						IntentUtils.openInBrowser(webView.getContext(), url);
					} catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
        		}
            }
        });

		String startPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			startPage = intent.getStringExtra("com.mivorio.dev712412.app759186.NAVIGATION_PAGE");
		}	
		// A page passed in the intent is always loaded
		if (startPage != null && !startPage.equals("")) {
			startPage = "file:///android_asset/Html76585" + startPage;
	    	webView.loadUrl(startPage);
		// Otherwise restore the saved state, or load the default content
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			startPage = getString(R.string.Html76585_webview_content);
			webView.loadUrl(startPage);
		}

		// Loads the content ad into its layout after the WebView setup.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks and applyRefreshIcon can swap its action view later.
		refreshItem = menu.findItem(R.id.refresh);

		// Update refresh icon if page is loading
		if (pageLoading) {
			applyRefreshIcon();
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh reloads homeUrl, which after an error is still the failed page rather than
		// about:blank; reload is used only if no page has started yet.
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				if (homeUrl != null) {
					webView.loadUrl(homeUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handle the request for location permissions
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            // Other request codes, or results with no pending geolocation request, go to the
            // superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Access is granted only if the result array is non-empty and every entry is granted; an
        // empty array, as with an interrupted request, denies.
        boolean granted = false;
        if (grantResults.length > 0) {
            granted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }

        geoCallback.invoke(geoOrigin, granted, false);
        // Cleared so a later permission result cannot answer the same request twice.
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
	protected void onResume() {
		super.onResume();

		// Resumes the WebView through reflection, then restarts cookie syncing.
		invokeWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();

		resumed = true;				
	}

    @Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks the WebView history first and falls back to the activity only when
		// there is no page to return to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
	protected void onPause() {
		super.onPause();

		// Pauses the WebView through reflection and stops cookie syncing; resumed then blocks the
		// error dialog.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html76585_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// Shows ads as the shared gate decides for this activity under the key "none".
		return helper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		// Reloads the content ad after the superclass refresh.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
}
