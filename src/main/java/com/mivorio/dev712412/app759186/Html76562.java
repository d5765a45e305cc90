/*
 * Runs a WebView screen that loads a bundled asset page, a saved state or a default URL from
 * resources, and decides for each link whether the WebView loads it or another app opens it.
 * AppWebViewClient makes that decision in handleUri, records the last page started in lastUrl, and
 * turns a failed load of that page into a retry dialog. AppChromeClient answers location prompts,
 * parking the pending callback and origin in geoCallback and geoOrigin until
 * onRequestPermissionsResult replies and clears them. Lifecycle methods pause and resume the
 * WebView and cookie syncing, and the resumed flag controls whether an error dialog may appear.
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
import android.webkit.WebSettings.PluginState;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html76562 extends MivorioActivity
{
	WebView webView;
	/**
	 * Both permissions are requested together, and onRequestPermissionsResult allows location only
	 * when every entry comes back granted.
	 */
	private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult to find
	 * the pending geolocation reply.
	 */
	private static final int LCMD_GEOLOCATION_PERMISSION = 1;
	MenuItem refreshItem;

	int state = -1;
	private int lastCode = -1;
	/**
	 * resumed is true from onResume until onPause and lets handleLoadError show its dialog;
	 * openExternally moves handleUri into the branch that hands non-web links to a browser.
	 */
	private boolean resumed, openExternally = false;
	/**
	 * True from onPageStarted until onPageFinished, so a menu created mid-load can show the
	 * progress view at once.
	 */
	private boolean loading = false;
	/**
	 * When false, onCreate leaves WebView geolocation off and every page prompt is refused without
	 * asking the user.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings applied together in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * A non-null geoCallback and geoOrigin mean a page is still waiting for an answer; they are
	 * filled before the permission dialog or request and cleared after the reply.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Static, so every instance of this activity shares one gate; shouldShowAds asks it on each
	 * call.
	 */
	private static MivorioActivity.AdGate accessChecker = new MivorioActivity.AdGate();

	private final class AppWebViewClient extends WebViewClient
	{				
		/**
		 * Records the URI as currentUrl before trying, so even a failed launch is remembered; any
		 * exception shows a toast and returns false, a value handleUri ignores.
		 */
		private boolean startIntentFor(Uri uri, String typeDescription)
		{
			currentUrl = uri.toString();
			try
			{
				Intent intent = IntentUtils.createIntent(uri, typeDescription);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Same pattern as startIntentFor but with an explicit action; an errorMessage of 0
		 * suppresses the toast on failure.
		 */
		private boolean startAction(String action, Uri uri, int errorMessage)
		{
			currentUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (errorMessage != 0)
				{
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		/**
		 * Returns true when the WebView must not load the URI itself and false to let it load. The
		 * checks run in a fixed order: app URIs, then each special scheme, then the openExternally
		 * branch, then the asset root, then about:blank, then ordinary pages.
		 */
		private boolean handleUri(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String origUrl = uri.toString();
						
			// open intent: URIs in external apps
			if (UriUtils.isAppUri(uri))
			{
				// A failed launch only shows a toast; true is still returned so the WebView never
				// tries to render the app URI.
				if (!IntentUtils.openAppUri(Html76562.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				
				currentUrl = uri.toString();
				return true;
			}
			
			// Phone
			if ("tel".equals(scheme))
			{
				startAction(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.getPhoneNumber(uri), IntentBuilder.DIAL_PHONE), R.string.dialer_not_available);
				return true;
			}
			
			// Messages
			if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				// Only reached when openExternally is false; with it true, sms links fall through
				// to the external-open branch below.
				startIntentFor(IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), scheme);
				return true;
			}

			// Email
			if ("mailto".equals(scheme))
			{
				startAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL), R.string.no_email_clients_configured);
				return true;			
			}

			// Maps
			if ("geo".equals(scheme))
			{
				startAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL), R.string.no_app_found_to_open_map_location);
				return true;
			}

			// Market
			if ("market".equals(scheme))
			{
				startAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), R.string.no_app_found_to_open_market_link);
				return true;
			}

			// Youtube
			if ("vnd.youtube".equals(scheme))
			{
				startAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.DISPLAY_VIDEO), R.string.no_app_found_to_open_url);
				return true;
			}
			
			// If "openExternally" is set to true, webView should not open these links itself
			if (openExternally)
			{
				// Web URIs still load inside the WebView; anything else is converted with
				// toExternalUri and sent to a browser. A missing browser is caught inside, so the
				// outer catch handles failures from the check or the conversion.
				Uri fallbackUri = null;
				String fallbackUrl = null;
				try
				{
					if (UriUtils.isWebUri(uri))
					{
						currentUrl = origUrl;
						return false;
					}

					fallbackUri = IntentBuilder.toExternalUri(uri);
					fallbackUrl = fallbackUri.toString();
					
					try
					{
						IntentUtils.openInBrowser(view.getContext(), fallbackUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					currentUrl = fallbackUrl;
					return true;
				}
				catch (Exception e)
				{
				}
				
				// Reached only after an exception. If a fallback URI was already built it is
				// reported and kept as currentUrl, otherwise the original URI is shown.
				if (UriUtils.isWebUri(uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
				}
				else
				{
					if (fallbackUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT).show();
						currentUrl = fallbackUrl;
						return true;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
				}
				
				currentUrl = origUrl;
				return true;
			}
			
			// If first uri is "file:///android_asset/webkit/" then load url as is
			if ("file:///android_asset/webkit/".equals(origUrl))
			{
				// The asset root URL passes straight through to the WebView.
				return false;
			}

			// Treat "about:blank" as an invalid load and go back to the last url saved by this handler.
			if ("about:blank".equalsIgnoreCase(origUrl))
			{
				Uri last = Uri.parse(currentUrl);
				boolean hasHandler = false;
				if (last != null)
				{
					String lastScheme = last.getScheme();
					// A last URL with one of these schemes is dispatched again through handleUri
					// instead of being loaded by the WebView.
					if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme) || "smsto".equals(lastScheme))
					{
						hasHandler = true;
					}
				}

				if (hasHandler)
				{
					// the last url had a scheme handled above, so handle it again
					handleUri(view, last);
				}
				else
				{
					// If we have no handler, just reload current URL
					view.loadUrl(currentUrl);
				}
				// Returning true either way keeps the blank page from being loaded through this
				// path.
				return true;
			}

			// normal operation
			currentUrl = origUrl;
			// Plain page loads are remembered and left to the WebView.
			return false;
		}

		/**
		 * API 24 and later call this overload; both overloads end in handleUri so the routing
		 * rules are the same.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUri(view, request.getUrl());
		}

		// for API < 24
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is stored as currentUrl and swallowed, since it cannot be parsed
			// into a useful Uri.
			if (url == null || url.equals(""))
			{
				currentUrl = url;
				return true;
			}
			return handleUri(view, Uri.parse(url));
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is skipped because handleLoadError loads it to clear errors; lastUrl
			// must keep pointing at the real page that Retry and Refresh reload.
			if (!url.equals("about:blank"))
			{
				lastUrl = url;
			}
			loading = true;
			// Shows the progress view in the menu; onPageFinished removes it by setting the action
			// view back to null.
			updateRefreshItem();
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			loading = false;
			if (refreshItem != null)
			{
				MenuItemCompat.setActionView(refreshItem, null);
			}
			// Pushes cookies to persistent storage after each finished page.
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank"))
			{
				// Clearing history once the blank page finishes keeps Back from landing on that
				// placeholder or the page that failed.
				view.clearHistory();
			}
		}
		
		/**
		 * Starts empty and is overwritten by handleUri and the intent helpers with the last URI
		 * they handled.
		 */
		String currentUrl = "";
		
		// handle load errors
		
		private void handleLoadError(final WebView view, String failedUrl)
		{
			// only do additional handling if the failed url is the same as the last attempted url
			if (lastUrl != null && lastUrl.equals(failedUrl))
			{
				// open a blank page to clear the error condition
				view.loadUrl("about:blank");
				
				// The dialog is only built while the activity is in the foreground and not
				// finishing, so it is not attached to a window that is going away.
				if (resumed && !isFinishing())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(Html76562.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					// Retry reloads lastUrl, which still holds the failed page because
					// onPageStarted ignores about:blank.
					builder.setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(android.content.DialogInterface dialog, int id)
						{
							// load the url again if there is one
							if (lastUrl != null)
							{
								view.loadUrl(lastUrl);
							}
						}
					});
					
					builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(android.content.DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
					AlertDialog d = builder.create();
					d.show();
				}
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Both error overloads route through handleLoadError, which acts only when the failing
			// URL equals lastUrl; a broken image on a loaded page has a different URL and is
			// ignored.
			handleLoadError(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			final int failureCode = error.getErrorCode();
			// Only the URL is passed on; the error code is read but handling does not depend on
			// it.
			handleLoadError(view, request.getUrl().toString());
		}
		
		@Override
		public void onLoadResource(WebView view, String url)
		{
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// certificate errors are not bypassed; let the default handling cancel the load
			super.onReceivedSslError(view, handler, error);
		}
	};

	/**
	 * Replaces the refresh icon with a progress layout while a page loads; without a menu yet it
	 * does nothing.
	 */
	protected final void updateRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
		}
	}

	private final class AppChromeClient extends WebChromeClient
	{
		/**
		 * The new quota is twice the page's estimate regardless of the current quota, e.g. an
		 * estimatedSize of 5 MB yields 10 MB.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// increase quota by 2x
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			if (!geolocationEnabled)
			{
				// The last argument false means the WebView does not remember the answer and will
				// ask again on the next request.
				callback.invoke(origin, false, false);
				return;
			}

			// check if we already have permission to enable geolocation for the web page
			if (ContextCompat.checkSelfPermission(Html76562.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html76562.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				// Both runtime permissions are already granted, so the origin is allowed at once
				// without storing a pending callback.
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before branching so either the dialog handlers or onRequestPermissionsResult
			// can answer the page later.
			geoCallback = callback;
			geoOrigin = origin;
			// The rationale dialog appears if the system suggests it for either permission.
			boolean ask = ActivityCompat.shouldShowRequestPermissionRationale(Html76562.this, Manifest.permission.ACCESS_FINE_LOCATION);
			ask = ask || ActivityCompat.shouldShowRequestPermissionRationale(Html76562.this, Manifest.permission.ACCESS_COARSE_LOCATION);
			if (ask)
			{
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								// Negative denies immediately; positive hands off to the system
								// request, whose result arrives in onRequestPermissionsResult.
								// Other buttons do nothing.
								Html76562.this.geoCallback.invoke(Html76562.this.geoOrigin, false, false);
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html76562.this, LOCATION_PERMISSIONS, Html76562.this.LCMD_GEOLOCATION_PERMISSION);
								break;

							default:
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the dialog with Back or an outside tap also denies, so the
						// page's request is not left unanswered.
						Html76562.this.geoCallback.invoke(Html76562.this.geoOrigin, false, false);
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(Html76562.this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, handler)
						.setNegativeButton(android.R.string.cancel, handler)
						.setOnCancelListener(cancelHandler);
				builder.create().show();
			}
			else
			{
				ActivityCompat.requestPermissions(Html76562.this, LOCATION_PERMISSIONS, LCMD_GEOLOCATION_PERMISSION);
			}
		}
	};
		
	/**
	 * Allows location only for a non-empty result where every entry is granted, e.g. [GRANTED,
	 * DENIED] gives false, and an empty array from an interrupted request also gives false. After
	 * answering it clears the pending pair and returns without calling super; other requests go to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case LCMD_GEOLOCATION_PERMISSION:
				if (geoCallback != null && geoOrigin != null)
				{
					boolean allowed = true;

					if (grantResults.length > 0)
					{

						for (int result : grantResults)
						{
							if (result != PackageManager.PERMISSION_GRANTED)
							{
								allowed = false;
								break;
							}
						}
					}
					else
					{
						allowed = false;
					}

					geoCallback.invoke(geoOrigin, allowed, false);
					geoCallback = null;
					geoOrigin = null;
					return;
				}
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return accessChecker.isEnabled(this, "none");
	}
	
	@Override
	protected final String getActivityType()
	{
		return "HTML Archive";
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Html76562_activity_title);
	}
	
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public final void refreshAds()
	{
		super.refreshAds();

		// After the superclass refresh, the content ad slot is loaded again.
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html76562_activity_title);

		// initialize cookies
		CookieSyncManager.createInstance(this);

		// Clients are installed before any loadUrl so the first page already passes through
		// handleUri and onPageStarted.
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppChromeClient());
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database storage is placed under the app's own data directory, built from its package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Mixed content and third-party cookie settings are only applied on Lollipop and
			// later, where these methods exist.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(PluginState.ON);
		}
		// One flag toggles pinch zoom, zoom support and wide viewport together, while the
		// on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are offered to any app that can view the URL with its MIME type, then to a
		// browser, then reported with a toast.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(i);
				}
				catch (ActivityNotFoundException ex)
				{
					try
					{
						IntentUtils.openInBrowser(webView.getContext(), url);
					}
					catch (ActivityNotFoundException ex2)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String page = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			page = intent.getStringExtra("com.mivorio.dev712412.app759186.NAVIGATION_PAGE");
		}
		if (page != null && !page.equals(""))
		{
			page = "file:///android_asset/Html76562" + page;
			webView.loadUrl(page);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
			webView.loadUrl(getString(R.string.Html76562_webview_content));

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The item is kept for updateRefreshItem; if a page is already loading, the progress view
		// is shown straight away.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
		{
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back first walks the WebView history; only when there is none does the activity
			// handle the key.
			if (webView.canGoBack())
			{
				webView.goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private String lastUrl;
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it; a missing or failing
	 * method is ignored, so the call does nothing where the method is unavailable.
	 */
	private void callWebViewMethod(String name)
	{
		if(webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			}
			catch(NoSuchMethodException ex)
			{
			}
			catch(IllegalAccessException ex)
			{
			}
			catch(InvocationTargetException ex)
			{
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		callWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
		
		// From here on handleLoadError shows no dialog until onResume sets the flag again.
		resumed = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		callWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
		
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the WebView history into the bundle that onCreate restores when no page extra is
		// given.
		webView.saveState(outState);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Reloads lastUrl when known, because after a load error the WebView shows about:blank and
		// reload() would only reload that blank page.
		if (id == R.id.refresh)
		{
			if (webView != null)
			{
				if (lastUrl != null)
				{
					webView.loadUrl(lastUrl);
				}
				else
				{
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
