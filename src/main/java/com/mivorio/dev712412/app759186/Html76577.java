/*
 * Hosts a WebView that shows either a bundled asset page named by an intent extra or a start URL
 * from a string resource, keeping WebView, cookie sync and ad state in step with the activity
 * lifecycle. UrlWebViewClient tracks the current page and loading flag, swaps failed main-page
 * loads for about:blank with a retry dialog, and routes app, phone, SMS, mail, map, market and
 * video links to outside activities. PermissionChromeClient answers geolocation prompts, parking
 * the WebView callback in shared fields while runtime location permissions are requested;
 * onRequestPermissionsResult completes it.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html76577 extends MivorioActivity {

    WebView webView;
	MenuItem refreshItem;
	/**
	 * Last non-blank URL that started loading; the refresh item reloads it and handleLoadError
	 * uses it both to pick out main-page failures and as the retry target.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause; gates the error dialog so none is built while the
	 * activity is in the background.
	 */
	private boolean resumed;

    int menuPosition = -1;
    /**
     * Fine and coarse location are always requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
    private int savedIndex = -1;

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
		return getString(R.string.Html76577_activity_title);
	}
	

	@Override
	protected final boolean shouldShowAds() {
		return adManager.isEnabled(this,"none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public final void refreshAds() {
		super.refreshAds();
		
		// After the superclass refresh, reloads the content-placement ad into the same layout
		// onCreate fills.
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Swaps the refresh icon for a progress view; does nothing until the options menu exists, so
	 * onCreateOptionsMenu re-applies it when a load is already under way.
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setActivityTitle(R.string.Html76577_activity_title);
		
		// CookieSyncManager.getInstance throws IllegalStateException unless createInstance ran
		// first, and onPause, onResume and onPageFinished all call getInstance.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new PermissionChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new UrlWebViewClient());


		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie control exist only from Lollipop on.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState( WebSettings.PluginState.ON);
		}
		// One flag drives built-in zoom, zoom support, overview mode and wide viewport together;
		// on-screen zoom buttons stay hidden, leaving pinch zoom only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to whatever app views the URL with its MIME type, then to a browser, and
		// finally to a toast when neither can be started.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
            		String contentDisposition, String mimetype,
            		long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentUtils.openInBrowser(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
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

		// getStringExtra returns null when the extra is absent, so both null and empty fall
		// through to the else branch.
		if (startUrl != null && ! startUrl.equals("")) {
			startUrl = "file:///android_asset/Html76577" + startUrl;
			webView.loadUrl(startUrl);
		}
		else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				startUrl = getString(R.string.Html76577_webview_content);					
				webView.loadUrl(startUrl);
			}
		}

		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);
	
	    // The refresh item is kept so page callbacks can toggle its progress view later; a load
	    // that started before the menu existed gets its indicator here.
	    refreshItem = menu.findItem(R.id.refresh);
	    if (loading) {
	    	showLoadingIndicator();
	    }
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();  // Always call the superclass
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back walks the WebView history first and only leaves the activity through the superclass
	    // once there is nothing to go back to.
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
				// After a failed load the WebView shows about:blank, so reload() would refresh the
				// blank page; loading currentUrl retries the real one.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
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
	protected void onPause() {
	    super.onPause();
		// The WebView onPause and onResume methods are reached by name through reflection, and any
		// lookup or invocation failure is ignored.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Granted only when at least one result came back and every result is PERMISSION_GRANTED,
		// so an empty result array counts as a denial. The pending callback is used once and
		// cleared.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean granted = grantResults.length > 0;
			for (int res : grantResults) {
				if (res != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}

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
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate restores the WebView state just when no start page arrives in the intent.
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

	/**
	 * Looks up a public no-argument WebView method by name and invokes it; a missing method,
	 * access failure or exception thrown inside is swallowed so the lifecycle call continues.
	 */
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				java.lang.reflect.Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException nsme) {
				//do nothing
			} catch (IllegalAccessException e) {
				//do nothing
			} catch (InvocationTargetException e) {
				//do nothing
			}
		}
	}

	/**
	 * Besides tracking load state and errors, records in lastUrl the last URL it routed, so a
	 * later about:blank navigation can replay it.
	 */
	private final class UrlWebViewClient extends WebViewClient {

		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Ends the loading state, restores the refresh icon and flushes cookies. about:blank
			// is the error placeholder, so history is cleared once it finishes.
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
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so currentUrl keeps the real page for refresh and retry.
			if (! url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			showLoadingIndicator();
		}

		/**
		 * Request-based error callback; subresource failures also arrive here, but handleLoadError
		 * ignores any URL other than currentUrl.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
			rerr.getErrorCode();
			handleLoadError(view, req.getUrl().toString());
		}
	    @Override
	    public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
	        handleLoadError(view, failingUrl);
	    }

	    /**
	     * Acts only when the failing URL is the current page: it swaps in about:blank and, if the
	     * activity is in the foreground and not finishing, offers Retry and Cancel.
	     */
	    private void handleLoadError(final WebView view, final String failingUrl) {
	        if (currentUrl != null && currentUrl.equals(failingUrl)) {
	            view.loadUrl("about:blank");
	            if (resumed && !isFinishing()) {
	                AlertDialog.Builder builder = new AlertDialog.Builder(Html76577.this);
	                builder.setTitle("No Internet connection");
	                builder.setMessage("Please check your connection and try again.");
	                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
	                    @Override
						public void onClick(DialogInterface dialog, int which) {
	                        // onPageStarted did not overwrite currentUrl with about:blank, so
	                        // Retry loads the page that failed.
	                        if (currentUrl != null) {
	                            view.loadUrl(currentUrl);
	                        }
	                    }
	                });
	                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                    @Override
						public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                    }
	                });
	                builder.create().show();
	            }
	        }
	    }

	    @Override
	    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
	        return super.shouldInterceptRequest(view, url);
	    }

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

		@Override
	    @TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Both overloads end in handleUrl, whose boolean is returned as is: true consumes the
			// navigation, false lets the WebView load it.
			return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String strUri) {
            // A null or empty URL is consumed so the WebView never tries to load it.
            if (strUri == null || strUri.equals("")) {
				lastUrl = strUri;
				return true;
			}

            return handleUrl(view, Uri.parse(strUri));
        }

		/**
		 * Order matters: app URIs first, then tel, sms/smsto, mailto, geo, market and vnd.youtube,
		 * then the external-open branch, and last the asset, about:blank and default cases. Every
		 * branch that consumes a URL records it in lastUrl, directly or through the launch
		 * helpers.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
        	String scheme = uri.getScheme();
        	String stringUri = uri.toString();

			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openAppUri(Html76577.this, uri)) {
		    		Toast.makeText(getApplicationContext(),
		    				getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
		    				Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// The tel URI is rewritten by UriUtils.toDialUri and opened with ACTION_DIAL, which
			// shows the dialer without placing the call.
			if ("tel".equals(scheme)) {
		        startIntentWithFallback(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.toDialUri(uri), IntentBuilder.DIAL_PHONE), R.string.dialer_not_available);
				return true;
			}
			else if (!externalOpenEnabled &&
					("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
		        startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
		        startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
		        startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
		        startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.DISPLAY_VIDEO), R.string.no_app_found_to_open_url);
				return true;
			}
			else if (externalOpenEnabled) {
				String origUrl = null;
				Uri origUri = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = stringUri;
						return false;
					}

					origUri = IntentBuilder.toExternalUri(uri);
					origUrl = origUri.toString();

					try {
						IntentUtils.openInBrowser(view.getContext(), origUrl);
					} catch (ActivityNotFoundException e) {
			    		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
    				lastUrl = origUrl;
    				return true;
				} catch(Exception e) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.toDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
					} else if (origUri != null) {
			    		Toast.makeText(getApplicationContext(),
			    				getString(R.string.failed_to_open_url, UriUtils.toDisplayString(origUri)),
			    				Toast.LENGTH_SHORT).show();
    					lastUrl = origUrl;
    					return true;
					} else {
			    		Toast.makeText(getApplicationContext(),
			    				getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
			    				Toast.LENGTH_SHORT).show();
					}

					lastUrl = stringUri;
					return true;
				}
			}
			else if("file:///android_asset/webkit/".equals(stringUri)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(stringUri)) {
				Uri lastUri = Uri.parse(lastUrl);
				final boolean handled;

				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					// The schemes listed match the special-case branches above, plus "mivorio".
					handled = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
							"market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) || "smsto".equals(lastScheme);
				} else {
					handled = false;
				}

				if (handled) {
					handleUrl(view, lastUri);
					return true;
				} else {
					view.loadUrl(lastUrl);
					return true;
				}
			}
			else {
				// Any other URL is remembered and left for the WebView to load.
				lastUrl = stringUri;
				return false;
			}
        }

		/**
		 * lastUrl is set before the launch attempt, so an about:blank replay still sees this URI
		 * when no app could open it.
		 */
		private void launchExternalIntent(Uri intentUri, String scheme) {
			lastUrl = intentUri.toString();
			try {
				Intent openExternal = IntentUtils.createIntent(intentUri, scheme);
				startActivity(openExternal);
				return;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Returns true only when the activity started; a messageResource of 0 suppresses the
		 * toast. lastUrl is set first, for the same replay reason as launchExternalIntent.
		 */
		private boolean startIntentWithFallback(String action, Uri uri, int messageResource) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} catch (Exception e) {
				if (messageResource != 0) {
					Toast.makeText(getApplicationContext(), messageResource, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

	}

	/**
	 * With its initial false value, handleUrl handles sms links itself and skips the external-open
	 * branch.
	 */
	private boolean externalOpenEnabled = false;
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Hold one geolocation prompt across the runtime permission request: set in
	 * onGeolocationPermissionsShowPrompt, consumed in onRequestPermissionsResult or by the
	 * rationale dialog. A second prompt before completion overwrites the first.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Static, so one AdGate serves every instance of this activity.
	 */
	private static MivorioActivity.AdGate adManager = new MivorioActivity.AdGate();

	private final class PermissionChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
				long estimatedDatabaseSize, long totalQuota, android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
			// Each time a web database exceeds its quota, the new quota is twice the estimated
			// size: an estimate of 5 MB yields 10 MB.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The final false in invoke means the answer is not retained, so the WebView asks
			// again on the next request.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else {
				// Both permissions already held: access is allowed at once, without a system
				// prompt.
				if (ContextCompat.checkSelfPermission(Html76577.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Html76577.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
					callback.invoke(origin, true, false);
				} else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// When neither permission needs a rationale, the system request is made
					// directly. Otherwise a dialog explains first: OK makes the request, while
					// Cancel or dismissing the dialog denies through the pending callback.
					if (! ActivityCompat.shouldShowRequestPermissionRationale(Html76577.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
							! ActivityCompat.shouldShowRequestPermissionRationale(Html76577.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// This is either the first time we have been asked, or it's Never Ask again.
						ActivityCompat.requestPermissions(Html76577.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);

						final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html76577.this, locationPermissions, 1);
										break;
								}
							}
						};

						final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Html76577.this);
						dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
						dialogBuilder.create().show();
					}
				}
			}
		}
	}

}
