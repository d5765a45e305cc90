/*
 * Shows bundled HTML asset pages or a configured start URL in a WebView, and routes every link
 * click through AppWebViewClient.handleUrlScheme, which hands phone, mail, map, store, video and
 * app links to other apps and lets ordinary pages load in place. The URL of the last page to start
 * loading is kept in currentUrl; the refresh menu item and the connection-error dialog both reload
 * it. The pageLoading flag and refreshItem let page events switch the refresh item to a progress
 * view. A geolocation prompt stores its callback and origin until onRequestPermissionsResult
 * answers it. The resumed flag, set by onResume and cleared by onPause, decides whether an error
 * dialog may be shown.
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
import java.lang.reflect.Method;

public class Html76538 extends MivorioActivity {

	private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}

	@Override
	protected final boolean shouldShowAds() {
		// Ads are shown only when the shared static gate allows them for the key "none".
		return adHelper.isEnabled(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	/**
	  * @return the class names for this Activity
	  */
	@Override
    public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html76538_activity_title);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		// Loads the ad into the same container that onCreate fills, after the base class has
		// refreshed its own ads.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
	}
	
	WebView webView;
	
	MenuItem refreshItem;
	
	int requestCode = -1;
	
	/**
	 * True between onResume and onPause; showConnectionError checks it so that no dialog is built
	 * while the activity is not in the foreground.
	 */
	private boolean resumed;	
	/**
	 * Never set to about:blank, so after an error has blanked the page it still holds the URL that
	 * failed, and refresh or Retry reload that URL.
	 */
	private String currentUrl;
	private int lastErrorCode = -1;
	/**
	 * While false, sms links go to an external app and ordinary URLs load in the WebView; while
	 * true, non-web URIs are converted and opened in a browser.
	 */
	private boolean openLinksExternally = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu created in the middle of a
	 * load can still show the progress view.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, WebView geolocation stays off and every prompt is answered with a denial.
	 */
	private boolean geolocationEnabled = false;

	/**
	 * Drives five zoom settings in onCreate; the on-screen zoom buttons stay hidden even when
	 * pinch zoom is enabled.
	 */
	private boolean zoomControlsEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setActivityTitle(R.string.Html76538_activity_title);
		// Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
		// onPageFinished, because getInstance throws if no instance was created.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new AppWebChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
	    webView.setWebViewClient(new AppWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
        webView.getSettings().setDatabaseEnabled(true);
        
		// Web SQL databases are kept under the app's own data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// From Lollipop on, mixed-content compatibility mode lets HTTPS pages load some HTTP
		// subresources, and third-party cookies, which are off by default there, are accepted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		// Sets the plugin state only above API 7.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomControlsEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomControlsEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomControlsEnabled);
		webView.getSettings().setUseWideViewPort(zoomControlsEnabled);
		
		// The WebView saves nothing itself. The download URL is offered to any app that views its
		// MIME type, then to a browser, and a toast appears if neither can be started.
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


		String activityPage = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			activityPage = intent.getStringExtra("com.mivorio.dev712412.app759186.NAVIGATION_PAGE");
		}
		
		if (activityPage != null && !activityPage.equals("")) {
			String url = "file:///android_asset/Html76538" + activityPage;
			webView.loadUrl(url);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				// With no extra and no saved state, the start URL comes from a string resource.
				webView.loadUrl(getString(R.string.Html76538_webview_content));
			}
		}
		
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout, AdConfig.AdPlacement.DEFAULT);
		
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);       
		// onPageStarted may have run before the menu existed, so a load already under way switches
		// the item to the progress view here.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.refresh:
	            if (webView != null) {
	        		// Prefers currentUrl over reload() because the WebView may be showing the
	        		// about:blank that replaced a failed page. Reloading that would only show the
	        		// blank page again.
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

	
	/**
	 * Enable updating of the refresh action item menu.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			// Swaps the icon for a progress layout; onPageFinished restores it by setting the
			// action view to null.
			MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
		}
	}
	
	@Override
	public void onBackPressed() {
		// just do the default functionality
		 super.onBackPressed();
	}

	
	/**
	 * WebViewClient for this Activity
	 *
	 */
	private final class AppWebViewClient extends WebViewClient {
		
		/**
		 * The last URL that passed through the routing code. When the WebView later navigates to
		 * about:blank, handleUrlScheme uses it to relaunch the previous app link or reload the
		 * previous page.
		 */
		String lastUrl = "";

		private boolean launchIntentOrToast(String action, Uri uri, int toastResId) {
			// Recorded before the launch so that it is kept even when the launch fails.
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// Any exception from building or starting the intent gives false. A toast appears
				// only when a nonzero message resource is given.
				if (toastResId != 0) {
					Toast.makeText(getApplicationContext(), toastResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean openExternalApp(Uri uri, String viaScheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, viaScheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the URL has been dealt with here and the WebView must not load it,
		 * false to let the WebView load it. App URIs are checked first, then tel, then the other
		 * special schemes. Each special-scheme branch returns true whether or not the launch
		 * succeeded, so a failed launch never falls back to loading the link in the page.
		 */
		private boolean handleUrlScheme(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			String newUrl = url;

			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openAppUri(Html76538.this, uri)) {
					String msg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				String number = UriUtils.getPhoneNumber(uri);
				Uri nUri = IntentBuilder.buildUri(number, IntentBuilder.DIAL_PHONE);
				if (launchIntentOrToast(Intent.ACTION_DIAL, nUri, R.string.dialer_not_available)) {
					return true;
				} else {
					return true;
				}
			}

			// While openLinksExternally is true, sms and smsto fail this test and reach the final
			// else, where they are opened as external URIs.
			if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri nUri = IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE);
				if (openExternalApp(nUri, scheme)) {
					return true;
				} else {
					return true;
				}
			} else if ("mailto".equals(scheme)) {
				Uri nUri = IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL);
				if (launchIntentOrToast(Intent.ACTION_VIEW, nUri, R.string.no_email_clients_configured)) {
					return true;
				} else {
					return true;
				}
			} else if ("geo".equals(scheme)) {
				Uri nUri = IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL);
				if (launchIntentOrToast(Intent.ACTION_VIEW, nUri, R.string.no_app_found_to_open_map_location)) {
					return true;
				} else {
					return true;
				}
			} else if ("market".equals(scheme)) {
				Uri nUri = IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE);
				if (launchIntentOrToast(Intent.ACTION_VIEW, nUri, R.string.no_app_found_to_open_market_link)) {
					return true;
				} else {
					return true;
				}
			} else if ("vnd.youtube".equals(scheme)) {
				Uri nUri = IntentBuilder.buildUri(uri, IntentBuilder.DISPLAY_VIDEO);
				if (launchIntentOrToast(Intent.ACTION_VIEW, nUri, R.string.no_app_found_to_open_url)) {
					return true;
				} else {
					return true;
				}
			} else {
				// Web URIs still load in the WebView here. Only non-web URIs are converted by
				// toExternalUri and passed to a browser, with a toast if none is installed.
				if (openLinksExternally) {
					Uri nUri = null;
					try {
						if (UriUtils.isWebUri(uri)) {
							lastUrl = newUrl;
							return false;
						}
						nUri = IntentBuilder.toExternalUri(uri);
						newUrl = nUri.toString();
						try {
							IntentUtils.openInBrowser(view.getContext(), newUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = newUrl;
						return true;
					} catch (Exception e) {
						String msg;
						if (UriUtils.isWebUri(uri)) {
							msg = getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.toDisplayString(uri)));
							newUrl = url;
						} else if (nUri != null) {
							msg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(nUri));
						} else {
							msg = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
						}
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
						lastUrl = newUrl;
						return true;
					}
				} else {
					// The WebView loads the internal webkit asset page directly, and lastUrl is
					// left unchanged.
					if ("file:///android_asset/webkit/".equals(url)) {
						return false;
					} else if ("about:blank".equalsIgnoreCase(url)) {
						boolean restored = false;
						Uri nUri = Uri.parse(lastUrl);
						if (nUri != null) {
							String lastScheme = nUri.getScheme();
							if ("mivorio".equals(lastScheme)
								|| "mailto".equals(lastScheme)
								|| "smsto".equals(lastScheme)
								|| "sms".equals(lastScheme)
								|| "tel".equals(lastScheme)
								|| "geo".equals(lastScheme)
								|| "market".equals(lastScheme)
								|| "vnd.youtube".equals(lastScheme)
								|| "sms".equals(lastScheme)
								|| "smsto".equals(lastScheme)) {
								restored = true;
							}
						}
						if (restored) {
							handleUrlScheme(view, nUri);
						} else {
							view.loadUrl(lastUrl);
						}
						return true;
					}
					// Any other URL is recorded and left for the WebView to load.
					lastUrl = newUrl;
					return false;
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed, so nothing is loaded.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				Uri uri = Uri.parse(url);
				return handleUrlScheme(view, uri);
			}
		}
		
	    @TargetApi(Build.VERSION_CODES.N)
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// On API 24 and later the request form supplies the Uri directly, and routing is the
			// same as in the string form.
			Uri uri = request.getUrl();
			return handleUrlScheme(view, uri);
	    }

		@Override
		public void onLoadResource(WebView view, String url) {
			
		}
		
		private void showConnectionError(final WebView view, String failedUrl) {
			// Acts only when the failing URL is the main page in currentUrl, so failed images or
			// scripts do not blank the page. The dialog is skipped when the activity is paused or
			// finishing.
			if (currentUrl != null && currentUrl.equals(failedUrl)) {
				view.loadUrl("about:blank");
				if (resumed && ! isFinishing()) {
					// show an error message
					AlertDialog.Builder builder = new AlertDialog.Builder(Html76538.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null) {
								// Retry reloads the stored URL, which the about:blank load above
								// did not overwrite.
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
		public void onReceivedError(WebView view, int errorCode, String description, String failedUrl) {
			showConnectionError(view, failedUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			// The API 23+ error form is routed to the same handler, using the request's URL.
			showConnectionError(view, request.getUrl().toString());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				// Restores the normal refresh icon that updateRefreshItem replaced.
				MenuItemCompat.setActionView(refreshItem, null);
			}
			// Cookies gathered during the load are flushed to storage now.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank")) {
				// Clearing history after the error page means canGoBack becomes false, so the Back
				// key leaves the activity instead of stepping into the blank or failed page.
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that refresh and Retry still target the page that failed.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			updateRefreshItem();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}		
	}
	
	
	
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Hold a pending WebView geolocation prompt from the moment permission is requested until the
	 * result arrives. Both are cleared once the prompt is answered.
	 */
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// For code 1 with a pending prompt, access is granted only if the result array is not
    	// empty and every entry is granted. An empty array, as after an interrupted request,
    	// counts as a denial. Passing false for retain makes the WebView ask again next time.
    	switch (requestCode) {
    	case 1:
    		if (locationCallback != null && locationOrigin != null) {
                boolean permissionGranted = false;
                if (grantResults.length > 0) {
                    permissionGranted = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                        	permissionGranted = false;
                            break;
                        }
                    }
                }
                locationCallback.invoke(locationOrigin, permissionGranted, false);
                locationCallback = null;
                locationOrigin = null;
                return;
    		}
    		break;
        default:
            break;
    	}
        // Other request codes, and code 1 without a pending prompt, go to the base class.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }	
	
	
	/**
	 * WebChromeClient for this Activity
	 *
	 */
	private final class AppWebChromeClient extends WebChromeClient {
	
	    @Override
	    public void onExceededDatabaseQuota(String url, String databaseIdentifier, 
	    		long currentQuota, long estimatedSize,
	    		long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	
	        // Grants twice the size the page asked for; an estimated 5 MB yields a 10 MB quota.
	        quotaUpdater.updateQuota(estimatedSize * 2);
	    }

	    @Override
	    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
	    	// When both permissions are already granted, the origin is allowed at once. Otherwise
	    	// the callback is stored and the result comes later through
	    	// onRequestPermissionsResult, or from the rationale dialog when it is cancelled.
	    	if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html76538.this,
				        Manifest.permission.ACCESS_FINE_LOCATION)
				        == PackageManager.PERMISSION_GRANTED 
				        && ContextCompat.checkSelfPermission(Html76538.this,
				        Manifest.permission.ACCESS_COARSE_LOCATION)
				        == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					locationCallback = callback;
					locationOrigin = origin;
				    // Should we show an explanation?
				    if (ActivityCompat.shouldShowRequestPermissionRationale(Html76538.this,
				            Manifest.permission.ACCESS_FINE_LOCATION)
				            || ActivityCompat.shouldShowRequestPermissionRationale(Html76538.this,
				            Manifest.permission.ACCESS_COARSE_LOCATION) ){
				        // Show an explanation to the user *asynchronously* -- don't block
				        // this thread waiting for the user's response! After the user
				        // sees the explanation, try again to request the permission.
						String message = getString(R.string.location_permission_request);
						AlertDialog.Builder builder = new AlertDialog.Builder(Html76538.this);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
				            	switch (which) {
				            	case DialogInterface.BUTTON_NEGATIVE:
									// Cancel or dismissing the dialog denies the stored prompt
									// directly; only OK leads to a system permission request.
									locationCallback.invoke(locationOrigin, false, false);
				            		break;
				            	case DialogInterface.BUTTON_POSITIVE:
				            		// Request the permission from the user.
									ActivityCompat.requestPermissions(Html76538.this,
			                                locationPermissions,
			                                1);
				            		break;
				            	}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								locationCallback.invoke(locationOrigin, false, false);
							}
						};
						builder.setMessage(message)
								.setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener);
						builder.create().show();
				    } else {
					    // No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Html76538.this,
	                            locationPermissions,
	                            1);
				    }
				}
			} else {
				// Denied without being remembered, so the page's next request prompts again.
				callback.invoke(origin, false, false);   // or true (last param) to remember
			}
	    }
	}
	
    /**
     * Utility method to invoke WebView lifecycle methods if they are supported in the API level 
     * of the WebKit version included with this device. Used by onPause and onResume methods.
     */
    private void invokeWebViewMethod(String methodName) {
        // Looks up a public no-argument WebView method by name and calls it. A missing method or a
        // failing call is ignored, so on WebView versions without it the call does nothing.
        if (webView != null) {
	        try {
	            Method method = WebView.class.getMethod(methodName);
	            method.invoke(webView);
	        } catch (NoSuchMethodException e) {
	            // ignore, not available.
	        } catch (IllegalAccessException e) {
	
	        } catch (InvocationTargetException e) {
	    
	        }
        }
    }	
	
    @Override
    protected void onPause() {
    	super.onPause();
    	
        // Pauses the WebView and stops cookie syncing; resumed goes false so that errors after
        // this point show no dialog.
        invokeWebViewMethod("onPause");
        
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
    	super.onResume();

        invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
    }

    @Override
    protected void onStart() {
    	super.onStart();
    }

    @Override
    protected void onStop() {
    	super.onStop();		
    }
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// The WebView's history is stored in the bundle, and onCreate restores it when no
    	// navigation-page extra is present.
    	webView.saveState(outState);
    }    

    /**
     * Make "back" move back a page instead of exiting.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history while there is any. After that, the key goes to
        // the default handling, which closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	
}
