/*
 * Hosts a WebView screen that loads either a bundled asset page named by an intent extra or a
 * configured start URL, and hands links to other apps according to their scheme. ChromeClient
 * answers storage-quota and geolocation prompts. A geolocation prompt may wait on a runtime
 * permission request, whose answer arrives in onRequestPermissionsResult through the
 * pendingLocationCallback and pendingLocationOrigin pair. PageClient decides for each URL whether
 * the WebView loads it or an intent is started, and records the last handled URL in lastUrl; when
 * the main page fails to load, it blanks the page and offers a retry of currentUrl. Lifecycle
 * methods pause and resume the WebView through reflection, start and stop cookie syncing, and keep
 * resumed up to date so dialogs only appear while the activity is in the foreground.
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

public class Html76593 extends MivorioActivity {
    /**
     * Both location permissions are checked and requested together, and
     * onGeolocationPermissionsShowPrompt grants access without asking only when both are already
     * held.
     */
    private static String[] locationPermissions =
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Request code for the location permission request; onRequestPermissionsResult passes any
     * other code, or a result with nothing pending, to super.
     */
    private static final int REQUEST_LOCATION = 1;
    /**
     * Static, so every instance of this activity shares one helper; shouldShowAds queries it with
     * the key "none".
     */
    private static MivorioActivity.AdGate sharedHelper = new MivorioActivity.AdGate();

    /**
     * Answers WebView prompts that need an app-level decision: the storage quota and geolocation
     * access for a page origin.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for, ignoring the current and total quota, so
            // an estimate of 5 MB yields a 10 MB quota.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Geolocation is only granted when it is enabled for this activity
            if (!geolocationEnabled) {
                // The third argument false tells the WebView not to remember the decision, so the
                // page's next request prompts again.
                callback.invoke(origin, false, false);
                return;
            }

            // If we were already granted location then just return it
            if (ContextCompat.checkSelfPermission(Html76593.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html76593.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before any request because the answer comes back later, either in
            // onRequestPermissionsResult or in the dialog listeners below. A second prompt that
            // arrives before the answer overwrites this pair.
            pendingLocationCallback = callback;
            pendingLocationOrigin = origin;
            // If no rationale has to be shown then just request permission here
            // and the flow will continue in onRequestPermissionsResult where callback will be called.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html76593.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(Html76593.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // No explanation is needed here, so the system dialog is shown straight away and
                // the pending callback is answered once the user responds.
                ActivityCompat.requestPermissions(Html76593.this, locationPermissions, REQUEST_LOCATION);
                return;
            }

            // At this stage we need to show some dialog describing why we need the permission.
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the two buttons set on the dialog below reach this listener: OK starts
                    // the system request, and Cancel denies the page at once.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html76593.this, locationPermissions, REQUEST_LOCATION);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            break;
                    }
                }
            };

            String promptMsg = getString(R.string.location_permission_request);
            // Ask the user to allow the location service
            AlertDialog.Builder alert = new AlertDialog.Builder(Html76593.this);
            alert.setMessage(promptMsg)
                    .setPositiveButton(android.R.string.ok, dialogListener)
                    .setNegativeButton(android.R.string.cancel, dialogListener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Back or a tap outside the dialog cancels it; denying here keeps the
                            // page's geolocation request from being left unanswered.
                            pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Routes each navigation either to the WebView or to another app, shows the progress state,
     * and turns failed main-page loads into a retry dialog.
     */
    private final class PageClient extends WebViewClient {
        /**
         * Last URL this client handled; the about:blank branch of handleUrl replays it. It starts
         * empty.
         */
        String lastUrl = "";

        /**
         * Records the URI before trying, so the about:blank branch can replay it. Any exception
         * while building or starting the intent shows a toast. Returns whether an activity was
         * started; the callers ignore it.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ignore) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Same pattern as launchUriIntent but with an explicit intent action. A fallbackMsgId of 0
         * suppresses the toast when no app can take the intent.
         */
        private boolean launchIntentWithFallback(String action, Uri intentUri, int fallbackMsgId) {
            lastUrl = intentUri.toString();
            try {
                Intent intent = new Intent(
                        action,
                        intentUri);
                startActivity(intent);
                return true;
            } catch (Exception ignore) {
                if (fallbackMsgId != 0) {
                    Toast.makeText(getApplicationContext(), fallbackMsgId,
                            Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An empty or null URL is consumed by returning true, so the WebView loads nothing,
            // and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Overload used from API 24; it sends the request's Uri through the same handleUrl
            // logic.
            return handleUrl(view, request.getUrl());
        }

        /**
         * The checks run in a fixed order: app URIs, tel, sms or smsto (only when external
         * handling is off), mailto, geo, market and vnd.youtube, then the external or internal
         * branch. Returning true means the WebView must not load the URL; returning false lets it
         * load the URL itself.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Links meant for outside apps are opened externally
            if (UriUtils.isAppUri(uri)) {
                // The URI is consumed even when no app opens it; the user only sees a toast naming
                // it.
                if (!IntentUtils.openAppUri(Html76593.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // tel links open the dialer through ACTION_DIAL, so the number is shown rather
                // than called.
                launchIntentWithFallback(Intent.ACTION_DIAL,
                        IntentBuilder.buildUri(UriUtils.toDialUri(uri), IntentBuilder.DIAL_PHONE),
                        R.string.dialer_not_available);
                return true;
            }

            // With useExternalHandler true, sms links skip this case and reach the
            // external-handler branch below.
            if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL),
                        R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW,
                        IntentBuilder.buildUri(uri, IntentBuilder.DISPLAY_VIDEO),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // In external mode, web URIs stay in the WebView and every other URI is converted and
            // sent to a browser.
            if (useExternalHandler) {
                Uri intentUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        // Returning false lets the WebView load the web page itself.
                        return false;
                    }

                    // If the conversion or anything after it throws, other than the
                    // ActivityNotFoundException caught inside, control drops to the toast block
                    // below. intentUri is still null there when the conversion itself failed.
                    intentUri = IntentBuilder.toExternalUri(uri);
                    String intentUrl = intentUri.toString();
                    try {
                        IntentUtils.openInBrowser(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException ignore) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch (Exception ignore) {
                }

                // Picks which URI the failure toast shows: the formatted original for web URIs,
                // otherwise the converted URI if one was built, otherwise the original.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.toDisplayString(uri))),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = intentUri.toString();
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
            } else {
                // The WebView is always allowed to load this asset directory URL itself.
                final String RESUMING_URL = "file:///android_asset/webkit/";
                if (RESUMING_URL.equals(url)) {
                    return false;
                }

                // about:blank is what showErrorDialog loads after a failure. Intercepting it here
                // replays lastUrl instead: a lastUrl with scheme tel goes back through handleUrl
                // and opens the dialer again, while an http lastUrl is reloaded in the WebView.
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri parsedUri = Uri.parse(lastUrl);
                    boolean operatingOnLastUrl = false;
                    // The null check guards against a null parse result before the scheme is read.
                    if (parsedUri != null) {
                        String lastUrlScheme = parsedUri.getScheme();
                        if ("mivorio".equals(lastUrlScheme) ||
                                "tel".equals(lastUrlScheme) ||
                                "mailto".equals(lastUrlScheme) ||
                                "geo".equals(lastUrlScheme) ||
                                "market".equals(lastUrlScheme) ||
                                "vnd.youtube".equals(lastUrlScheme) ||
                                "sms".equals(lastUrlScheme) ||
                                "smsto".equals(lastUrlScheme)) {
                            operatingOnLastUrl = true;
                        }
                    }
                    if (operatingOnLastUrl) {
                        handleUrl(view, parsedUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
            }

            // Any other URL counts as a normal page: it is recorded and the WebView loads it.
            lastUrl = url;
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so currentUrl keeps the real page for Retry and the refresh
            // menu item.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            // onCreateOptionsMenu also reads loading, for the case where the menu is built after a
            // page has started loading.
            loading = true;
            showRefreshItem();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            // refreshItem is null until the options menu exists, so the progress view is only
            // cleared if the menu has been built.
            if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, null);

            // Writes the cookies from the finished load to storage after each page.
            CookieSyncManager.getInstance().sync();

            if (url.equals("about:blank")) {
                // Clearing the whole history after the blank placeholder makes canGoBack false, so
                // the back key in onKeyDown leaves the activity rather than returning to the
                // failed page.
                view.clearHistory();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Shared by both onReceivedError overloads. It reacts only to failures of the current
         * page, replaces that page with about:blank, and offers a retry of currentUrl.
         */
        private void showErrorDialog(final WebView view, String failingUrl) {
            // Only react when the main page failed to load
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                return;
            }

            // onPageStarted does not store about:blank, so currentUrl still holds the failed page
            // that Retry will load.
            view.loadUrl("about:blank");

            // The page is still blanked, but no dialog is shown when the activity is paused or
            // finishing, because a dialog needs a live, visible activity window.
            if (!resumed || isFinishing()) {
                return;
            }

            // Ask user to either retry or cancel
            AlertDialog.Builder alert = new AlertDialog.Builder(Html76593.this);
            alert.setTitle("No Internet connection");
            alert.setMessage("Please check your connection and try again.");
            alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry loads the page recorded before the failure.
                    if (currentUrl != null) {
                        view.loadUrl(currentUrl);
                    }
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.create().show();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Callback used before API 23; it passes the failing URL string to the shared handler.
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            rerr.getErrorCode();
            // Uses the request URL, so the currentUrl comparison in showErrorDialog decides
            // whether this failure matters.
            showErrorDialog(view, req.getUrl().toString());
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; nothing happens if
     * webView is null. A missing method or a failure inside the call is silently ignored.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                Method webViewShouldPause = WebView.class.getMethod(method);
                webViewShouldPause.invoke(webView);
            } catch (NoSuchMethodException ignore) {
            } catch (IllegalAccessException ignore) {
            } catch (InvocationTargetException ignore) {
            }
        }
    }

    // WebView instance.
    WebView webView;

    int lastState = -1;
    private int lastKind = -1;
    // Determines if external handlers should be used for processing urls
    private boolean useExternalHandler = false;

    /**
     * Last real page URL from onPageStarted; the refresh item and the error retry use it, and it
     * is null until the first page starts.
     */
    private String currentUrl;

    /**
     * Set in onResume and cleared in onPause; showErrorDialog shows its dialog only while this is
     * true.
     */
    private boolean resumed;
    private boolean loading = false;
    /**
     * Starts false, which disables WebView geolocation in onCreate and makes ChromeClient deny
     * every prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag controls built-in zoom, zoom support, overview mode and the wide viewport together
     * in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Set when a geolocation prompt has to wait for a permission answer, and cleared after
     * onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    @Override
    public String[] getActivityClasses() {
        // Class names are read from a string-array resource rather than built in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Html76593_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        // Whether ads appear depends entirely on the shared AdGate helper.
        return sharedHelper.isEnabled(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void refreshAds() {
        super.refreshAds();
        // The content ad slot comes from the webview_main layout set in setContentLayout.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * WebView onCreate method  override.
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // webView is looked up only after super.onCreate, so the layout has to be in place by the
        // time findViewById runs below.
        super.onCreate(savedInstanceState);

        int resId = R.string.Html76593_activity_title;
        super.setActivityTitle(resId);

        // Creates the CookieSyncManager for cookie synchronization.
        CookieSyncManager.createInstance(this);

        // Finds the webView reference in main layout.
        webView = (WebView) findViewById(R.id.webView1);

        // Clients are attached before any load so the first navigation already goes through their
        // handling.
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Sets the custom client and listener.
        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so this package gives
        // /data/data/com.mivorio.dev712412.app759186/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // These settings exist only from API 21: mixed content compatibility mode, plus
            // third-party cookies for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // WebView Plugin State Sets.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Plugins are switched on for every API level above ECLAIR_MR1.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // View Port Sets. (Zoom Controls and Auto Fit)
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom keeps working without the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hand downloads over to another app
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {

                // Use Intent.ACTION_VIEW to activate the default application
                // for the downloaded content.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The download is handed to an app registered for its MIME type. If none exists,
                // the URL is opened through IntentUtils.
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    // First tries an app registered for the URL and its MIME type.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        // If no app handles that MIME type, the plain URL is opened through
                        // IntentUtils; if that also finds no activity, a toast is shown.
                        IntentUtils.openInBrowser(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String fileName = "";

        // Check if the Intent is null to find out if the app is
        // just lunched or intent sent from other activity within
        // the mobile application.

        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent; the check below treats null
            // like an empty name.
            fileName = intent.getStringExtra("com.mivorio.dev712412.app759186.NAVIGATION_PAGE");
        }

        // Load the URL or local file to the webView.
        if (fileName == null || fileName.equals("")) {
            // To restore state if the screen orientation changed.
            if (savedInstanceState != null) {
                // With no page extra, a recreated activity restores the WebView state saved in
                // onSaveInstanceState instead of reloading the start URL.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(this.getString(R.string.Html76593_webview_content));
            }

        } else {
            String baseUrl = "file:///android_asset/Html76593";
            fileName = baseUrl + fileName;
            webView.loadUrl(fileName);
        }

        // The content ad is loaded after the page load has started.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * WebView onCreateOptionsMenu method override.
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater mInflate = getMenuInflater();
        mInflate.inflate(R.menu.webview_options_menu, menu);
        // Kept so showRefreshItem and onPageFinished can swap its action view; both check for null
        // because a page can start loading before the menu is built.
        refreshItem = menu.findItem(R.id.refresh);
        // Covers a page that began loading before the menu existed, so the progress view is still
        // shown.
        if (loading) {
            showRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * WebView onDestroy method  override.
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView's own history first and leaves the activity only when
        // there is nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    MenuItem refreshItem;

    protected void showRefreshItem() {
        // Replaces the refresh icon with a progress layout until onPageFinished clears it.
        if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
    }

    /**
     * WebView onOptionsItemSelected method  override.
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Prefers currentUrl because after a load error the WebView holds about:blank,
                    // and reload would only reload the blank page.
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

    /**
     * WebView onPause method  override. Pauses the webView and stops cookie synchronization.
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView's own processing through the reflective helper while the activity is
        // in the background.
        invokeWebViewMethod("onPause");

        // Stops cookie syncing while paused; onResume starts it again.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the geolocation request that has a pending callback is handled here.
        if (requestCode != REQUEST_LOCATION || pendingLocationCallback == null || pendingLocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // If request is cancelled, grantResults parameter are empty
        boolean allPermissionsGranted = grantResults.length > 0;
        // An empty result array means the request was cancelled, so the answer stays false;
        // results of [GRANTED, DENIED] also give false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }

        pendingLocationCallback.invoke(pendingLocationOrigin, allPermissionsGranted, false);
        // Cleared so that a later result with nothing pending goes to super instead of calling an
        // old callback.
        pendingLocationCallback = null;
        pendingLocationOrigin = null;

    }

    /**
     * WebView onResume method  override. To synchronize cookies when resumed
     * to the webView.
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Restarts the WebView work paused in onPause.
        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        // From here on, showErrorDialog may show its dialog again.
        resumed = true;
    }

    /**
     * WebView onSaveInstanceState method override. To save the state of the
     * webView.
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this saved state only when no navigation page extra was passed.
        webView.saveState(outState);
    }

    /**
     * WebView onStart method  override.
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * WebView onStop method  override.
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        super.onStop();
    }
}
