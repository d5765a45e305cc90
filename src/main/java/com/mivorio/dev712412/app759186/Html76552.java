/*
 * Hosts a WebView that shows bundled asset pages or a configured start page, and hands links with
 * special URI schemes to the dialer, mail, map, store, video or other apps. onCreate configures
 * the view and picks what to load. PageClient tracks the current and last URL, drives the refresh
 * spinner, and replaces a failed current page with about:blank plus a retry dialog. ChromeClient
 * answers page location requests, parking the WebView callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult delivers the answer. Lifecycle methods pause
 * and resume the view and cookie syncing, and keep the resumed flag that gates dialogs.
 */
package com.mivorio.dev712412.app759186;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

@SuppressLint("ShowToast") 
public class Html76552 extends MivorioActivity {
	WebView webView;
	MenuItem refreshItem;
	int loadStatus = -1;
	private int lastState = -1;
	private static MivorioActivity.AdGate helper = new MivorioActivity.AdGate();
	private boolean openExternally = false;
	/**
	 * Set true when a page starts and false when it finishes, so a menu built in the middle of a
	 * load still shows the spinner.
	 */
	private boolean pageLoading = false;
	/**
	 * Read in onCreate and ChromeClient; while false, geolocation stays off in the settings and
	 * every page request for location is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One switch feeding built-in zoom, zoom support, overview mode and wide viewport in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Last non-blank URL a load started with; refresh and Retry reload it, and handleLoadError
	 * reacts only to failures of this URL.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the error dialog is shown only while it holds.
	 */
	private boolean resumed;
	/**
	 * Held while the system permission prompt or rationale dialog is open; together with
	 * pendingGeoOrigin it is what onRequestPermissionsResult answers.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	final public String[] getActivityClasses() {return getResources().getStringArray(R.array.activity_000_classes);}
	@Override
	final protected String getActivityType () {return "HTML Archive";}
	@Override
	final protected String getActivityTitle () {return getString(R.string.Html76552_activity_title);}

	@Override
	final protected boolean shouldShowAds() {return helper.isEnabled(this, "none");
	}
	@Override
	final protected void setContentLayout() {setContentView(R.layout.webview_main);}

	/**
	 * Reloads the content ad after the base class refresh.
	 */
	@SuppressWarnings("unused")
	@Override
	final public void refreshAds() {super.refreshAds(); AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);}


	@Override
	public void onBackPressed() {super.onBackPressed();}

	/**
	 * Swaps the refresh icon for a progress view; onPageFinished restores it by clearing the
	 * action view. Does nothing until the options menu has been built.
	 */
	final protected void updateRefreshItem() {if(refreshItem != null) MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);}
	/**
	 * Requested together under request code 1, the code onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html76552_activity_title);

        // Created before onResume, onPause and onPageFinished call CookieSyncManager.getInstance,
        // which requires createInstance to have run first.
        CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		
        webView.setWebChromeClient(new ChromeClient());
        // Applied only at creation, so changing the flag later does not change the settings.
        if(geolocationEnabled)
			//noinspection deprecation
			webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Enable Mixed Content Mode for L
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Compatibility mode lets HTTPS pages load some HTTP subresources instead of blocking
			// all of them.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Allow third-party cookies in L
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Keeps pinch zoom but hides the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
				
		// Download Listener to handle any file type which the WebView can't handle itself
	    webView.setDownloadListener(new DownloadListener() {
	        // Tries an app registered for the URL and MIME type first; if none exists it falls
	        // back to a browser, and if that also fails it only shows a toast.
	        public void onDownloadStart(final String url, String userAgent,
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

		// The start page is picked in order: the navigation extra, then saved WebView state, then
		// the configured content URL; a null or empty extra falls through.
		String pageUrl = "";
		Intent intent = getIntent();
		if(intent != null) {
			pageUrl = intent.getStringExtra("com.mivorio.dev712412.app759186.NAVIGATION_PAGE");
		}
			
		if(pageUrl != null && !pageUrl.equals("")) {
			pageUrl = "file:///android_asset/Html76552" + pageUrl;
			webView.loadUrl(pageUrl);
		} else if(savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Html76552_webview_content));
		}

		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(@NonNull Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can swap its view; if a load is already running, the spinner
		// is shown at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) updateRefreshItem();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through WebView history first; the activity handles the key only when no
	    // history is left.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.refresh) {
			if(webView != null) {
				// Loads currentUrl instead of calling reload because after an error the view shows
				// about:blank, and reload would only reload the placeholder.
				if(currentUrl != null)
					webView.loadUrl(currentUrl);
				else 
					webView.reload();
			}
	        return true;
	    } else {
	    	return super.onOptionsItemSelected(item);
	    }
	}			
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves history so that onCreate can restore it when no navigation extra is given.
		webView.saveState(outState);
	}

    /**
     * Calls a public no-argument WebView method by name through reflection; a missing method or a
     * failing call is ignored, so lifecycle forwarding never throws from here.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) {
			return;
		}
        try {
            Method meth = WebView.class.getMethod(methodName);
            meth.invoke(webView);
        } catch (NoSuchMethodException e) {
            // Gracefully stop.
        } catch (IllegalAccessException e) {
            // Gracefully stop.
        } catch (InvocationTargetException e) {
            // Gracefully stop.
        }
    }

	@Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");

		// Pause cookie persistence for pre-N
		CookieSyncManager.getInstance().stopSync();

		this.resumed = false;
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Code 1 is the location request from ChromeClient; other codes, or results with nothing
		// pending, go to the base class.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			// Grant location permission only if every requested permission was granted
			boolean granted = false;
			// An empty result array, as from an interrupted request, counts as denied.
			if (grantResults.length > 0) {
				granted = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			
			// The last argument false means WebView does not remember the answer, so the page is
			// asked again next time.
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			// Cleared so a later result cannot answer the same request twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
		
		// Start cookie persistence for pre-N
		CookieSyncManager.getInstance().startSync();

		this.resumed = true;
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
	 * Decides for each navigation whether the WebView loads it or it is handed off. lastUrl
	 * records the latest URL handled, so an about:blank navigation can be redirected back to it.
	 */
	private final class PageClient extends WebViewClient {
		String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url) {}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if(refreshItem != null)
				MenuItemCompat.setActionView(refreshItem, null);
			
			// Sync cookie persistence for pre-N
			CookieSyncManager.getInstance().sync();
			
			// about:blank is loaded only as the error placeholder; clearing history stops Back
			// from stepping into it or into the failed page.
			if(url.equals("about:blank")) {
				view.clearHistory();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps the failed URL in currentUrl, so refresh and Retry still
			// reload the real page.
			if(!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			updateRefreshItem();
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(@NonNull WebView view, @NonNull WebResourceRequest request, @NonNull WebResourceError error) {
			error.getErrorCode();
			handleLoadError(view, request.getUrl().toString());
		}

		/**
		 * Acts only when the failing URL is the main page in currentUrl; a failed image or script
		 * has a different URL and is ignored, so the page stays.
		 */
		private void handleLoadError(final WebView view, String url) {
			// Handle error for the current page
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");

				// The dialog is skipped while paused or finishing, since the activity may have no
				// usable window then.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder alert = new AlertDialog.Builder(Html76552.this);

					alert.setTitle("No Internet connection");
					alert.setMessage("Please check your connection and try again.");

					alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													// currentUrl still holds the failed page, because
													// the about:blank load did not overwrite it.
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
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}


		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Certificate errors are never ignored; the default handling cancels the load
			super.onReceivedSslError(view, handler, error);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, @NonNull WebResourceRequest request) {
			// The request-based overload and the string overload both route through handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is only recorded and the load is cancelled by returning true.
			if(url == null || url.equals(""))
				lastUrl = url;
			else
				return handleUrl(view, Uri.parse(url));
			return true;
		}

		@SuppressLint("WorldReadableFiles")
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();

			if(UriUtils.isAppUri(uri)) {
				boolean openResult = IntentUtils.openAppUri(Html76552.this, uri);
				if(!openResult) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if("tel".equals(scheme)) {
				startIntentAction(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.toDialUri(uri), IntentBuilder.DIAL_PHONE), R.string.dialer_not_available);
				return true;
			} else if(!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), scheme);
				return true;
			} else if("mailto".equals(scheme)) {
				startIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL), R.string.no_email_clients_configured);
				return true;
			} else if("geo".equals(scheme)) {
				// Geo intent
				startIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL), R.string.no_app_found_to_open_map_location);
				return true;
			} else if("market".equals(scheme)) {
				// Google Play intent
				startIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(scheme)) {
				// YouTube intent
				startIntentAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.DISPLAY_VIDEO), R.string.no_app_found_to_open_url);
				return true;
			} else if(openExternally) {
				Uri intentUri = null;
				try {
					if(UriUtils.isWebUri(uri)) {
						lastUrl = url;
						return false;
					} else {
						intentUri = IntentBuilder.toExternalUri(uri);
					}
					url = intentUri.toString();
						
					try {
						IntentUtils.openInBrowser(view.getContext(), url);
					} catch(ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = url;						
					return true;
				} catch(Exception ex) {
					// The toast names the original URI for web links, the converted URI if
					// conversion succeeded, otherwise the original URI.
					if(UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					} else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
				}
				lastUrl = url;
				return true;
			} else if("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if("about:blank".equalsIgnoreCase(url)) {
				// If lastUrl has one of the listed schemes, that URI is routed through handleUrl
				// again instead of loading a blank page; any other lastUrl is loaded into the
				// view.
				boolean isEmbedded = false;
				Uri lastUri = Uri.parse(lastUrl);
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					if ("mivorio".equals(lastScheme)
							|| "tel".equals(lastScheme)
							|| "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme)
							|| "market".equals(lastScheme)
							|| "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme)
							|| "smsto".equals(lastScheme)) {
						isEmbedded = true;
					}
				}
					
				if(isEmbedded) {
					handleUrl(view, lastUri);
					return true;
				} else {
					view.loadUrl(lastUrl);
					return true;
				}
			} else {
				// Plain links are recorded and loaded by the WebView itself.
				lastUrl = url;
				return false;
			}
		}

		/**
		 * lastUrl is set before the attempt, so it is recorded even if no app can take the intent;
		 * any exception shows a toast and returns false.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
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
		 * Same recording order as launchExternalIntent; an errorString of 0 suppresses the toast.
		 */
		private boolean startIntentAction(String action, Uri uri, int errorString) {
			lastUrl = uri.toString();
			try {
				Intent browserIntent = new Intent(action, uri);
				startActivity(browserIntent);
				return true;
			} catch (Exception e) {
				if (errorString != 0)
					Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Disabled: deny. Both permissions held: allow. Otherwise the callback is parked and
			// permissions are requested, with a rationale dialog first if the system says one
			// should be shown.
			if(geolocationEnabled) {
				if(ContextCompat.checkSelfPermission(Html76552.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(Html76552.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// Request permissions from user
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Html76552.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Html76552.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Html76552.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which){
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Html76552.this, locationPermissions, 1);
									break;
								case Dialog.BUTTON_NEGATIVE:
									// Cancel denies at once without asking the system.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								}
							}
						};
						// Dismissing the dialog with Back or a tap outside also counts as denial.
						DialogInterface.OnCancelListener occl = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						
						AlertDialog.Builder builder = 
								new AlertDialog.Builder(Html76552.this);
						builder.setMessage(message)
								.setPositiveButton(android.R.string.ok, ocl)
								.setNegativeButton(android.R.string.cancel, ocl)
								.setOnCancelListener(occl);
						builder.create().show();
					}
				} else {
					callback.invoke(origin, true, false);
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
											long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}
}
