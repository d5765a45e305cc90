/*
 * An activity that shows HTML pages in a WebView. It loads one of three things: a bundled asset
 * page named by an intent extra, history restored from saved state, or a default page taken from a
 * string resource. Every navigation passes through PageWebViewClient.handleUrl, which either lets
 * the WebView load the URL or hands it to another app through an intent. It records the handled
 * URL in lastUrl so that a later about:blank can replay it. Page callbacks keep currentUrl and the
 * loading flag up to date; refresh, the retry dialog and the menu spinner depend on them.
 * Geolocation prompts are parked in pendingGeoCallback and pendingGeoOrigin until a dialog or
 * onRequestPermissionsResult answers them.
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

@SuppressWarnings("unused")
public class Html76572 extends MivorioActivity {
    /**
     * Request code passed to both requestPermissions calls; onRequestPermissionsResult handles a
     * result itself only when it carries this code.
     */
    private static final int REQUEST_PERMISSION = 1;
    private static final String REQUEST_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String REQUEST_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Fine and coarse location are always requested together, and a prompt is granted without
     * asking only when both are already held.
     */
    private static String[] locationPermissions = {REQUEST_LOCATION, REQUEST_COARSE_LOCATION};
    private static MivorioActivity.AdGate helper = new MivorioActivity.AdGate();
    WebView webView;
    MenuItem refreshItem;
    int stateCode = -1;
    /**
     * Last non-blank URL whose load began, set in onPageStarted. Refresh and the retry dialog
     * reload it, and handleLoadError reacts only to failures of this URL.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the connection error dialog is shown only while this
     * holds.
     */
    private boolean resumed;
    private int errorCode = -1;
    /**
     * Selects the external branch in handleUrl: when true, sms links are no longer routed
     * specially and non-web URIs are sent to a browser.
     */
    private boolean openExternally = false;
    /**
     * Set when a page starts loading and cleared when it finishes, so a menu built mid-load can
     * show the progress view at once.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and prompt handling; while false,
     * every geolocation prompt is denied without asking.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Geolocation request waiting on a dialog or a system permission request.
     * onRequestPermissionsResult acts only while both fields are non-null, and it clears both
     * afterwards.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView. A missing
     * method, an access failure or an exception thrown inside it is swallowed, so the call is
     * skipped rather than crashing the lifecycle method.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView == null) return;
        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Ignored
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
        return getString(R.string.Html76572_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Delegates the ad decision to the shared static AdGate, using the fixed key "none" for
        // this activity.
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads ads into contentAdLayout with the default placement after the base refresh;
        // onCreate makes the same call.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    /**
     * Replaces the refresh item's view with a progress layout, and onPageFinished puts the plain
     * item back. The null check covers pages that start loading before the options menu exists.
     */
    protected final void refreshMenuItem() {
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
        setActivityTitle(R.string.Html76572_activity_title);
        // Creates the cookie sync singleton; the getInstance calls in onPause, onResume and
        // onPageFinished depend on it existing.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl below, so the first page's callbacks
        // already reach them.
        webView.setWebChromeClient(new ChromeWebViewClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps web databases in the app's private data directory. For example, package a.b gives
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and the third-party cookie setting are applied only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden either way.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is offered to any app that can view the URL with its MIME type. If none
        // exists, the URL goes to a browser, and if that also fails a short toast is shown.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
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
        Intent startIntent = getIntent();
        if (startIntent != null) {
            startUrl = startIntent.getStringExtra("com.mivorio.dev712412.app759186.NAVIGATION_PAGE");
        }
        // The extra takes precedence over saved state, so a recreated activity whose intent still
        // carries it reloads the asset page instead of restoring history.
        if (startUrl != null && !startUrl.equals("")) {
            startUrl = "file:///android_asset/Html76572" + startUrl;
            webView.loadUrl(startUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            startUrl = getString(R.string.Html76572_webview_content);
            webView.loadUrl(startUrl);
        }
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // A page may already be loading when the menu is first built, so the progress view is
        // applied right away.
        if (loading) {
            refreshMenuItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks WebView history first and falls through to the default only when there is
        // none.
        if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        webView.goBack();
        return true;
    }

    /**
     * Refresh loads currentUrl rather than calling reload. After an error has swapped in
     * about:blank, refresh therefore returns to the failed page. reload is used only when no page
     * has started yet.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (webView != null) {
            if (currentUrl != null) {
                webView.loadUrl(currentUrl);
            } else {
                webView.reload();
            }
        }
        return true;
    }

    protected void onPause() {
        super.onPause();
        // Pauses the WebView, stops cookie syncing and clears resumed, which keeps error dialogs
        // from appearing while the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only results for a pending geolocation request are consumed here; all other results go
        // to the superclass.
        if (requestCode == REQUEST_PERMISSION && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // Granted only when the array is non-empty and every entry is PERMISSION_GRANTED; an
            // empty array counts as denial. For example, {GRANTED, DENIED} stops at the second
            // entry with false.
            boolean granted = true;
            if (grantResults.length > 0) {
                int length = grantResults.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        break;
                    } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    } else {
                        i++;
                    }
                }
            } else {
                granted = false;
            }
            // The third argument false tells the WebView not to retain the decision, so a later
            // prompt from the same origin is asked again.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and sets resumed.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // onCreate restores the WebView state when no start page extra is present.
        webView.saveState(outBundle);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    private final class ChromeWebViewClient extends WebChromeClient {
        private ChromeWebViewClient() {
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size on each quota overflow; for example, an estimate of
            // 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        /**
         * Answers the WebView's location prompt: deny at once when geolocation is off, allow at
         * once when both permissions are held, otherwise ask the user and answer later through the
         * stored callback.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html76572.this, REQUEST_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html76572.this, REQUEST_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                    return;
                }
                // Stored before asking so that the dialog buttons, the cancel listener and
                // onRequestPermissionsResult can all answer the same request.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // When the system asks for a rationale, a dialog explains the request first. OK
                // continues to the system request, while Cancel or dismissal denies.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html76572.this, REQUEST_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html76572.this, REQUEST_COARSE_LOCATION)) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html76572.this, locationPermissions, REQUEST_PERMISSION);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Deny the request.
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Deny the request.
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Html76572.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
                } else {
                    // Without a rationale the system request is made directly, and its result
                    // arrives in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(Html76572.this, locationPermissions, REQUEST_PERMISSION);
                }
            } else {
                // Geolocation is off, so the origin is refused and the decision is not retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL dealt with by handleUrl or its helpers, whether it was loaded in the WebView or
         * sent to another app. The about:blank branch replays it.
         */
        String lastUrl = "";

        private PageWebViewClient() {
        }

        /**
         * Reacts only when the failing URL is the current main page, so failed subresources are
         * ignored. The page is replaced with about:blank, whose finish clears history. A dialog is
         * shown only while the activity is resumed and not finishing.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            // onPageStarted never records about:blank in currentUrl, so Retry still reloads the
            // page that failed.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !Html76572.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html76572.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI in lastUrl first. It then starts the intent built by
         * IntentUtils.createIntent, and any exception, including a missing activity, ends in a
         * toast and false.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL is consumed, meaning the WebView must not load it, and false
         * to let the WebView load it. Checks run in order: app URIs, tel, sms and smsto (only when
         * not external), mailto, geo, market, vnd.youtube, then the external or in-WebView
         * branches.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String contentUrl = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Html76572.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                launchAction(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.getPhoneNumber(uri), IntentBuilder.DIAL_PHONE), R.string.dialer_not_available);
                return true;
            } else {
                if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    startIntentForUri(IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), scheme);
                    return true;
                } else if ("mailto".equals(scheme)) {
                    launchAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    launchAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL), R.string.no_app_found_to_open_map_location);
                    return true;
                } else if ("market".equals(scheme)) {
                    launchAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), R.string.no_app_found_to_open_market_link);
                    return true;
                } else if ("vnd.youtube".equals(scheme)) {
                    launchAction(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.DISPLAY_VIDEO), R.string.no_app_found_to_open_url);
                    return true;
                } else {
                    // Web URIs stay in the WebView. Any other URI is converted and opened in a
                    // browser, and every failure path shows a toast and still consumes the URL.
                    if (openExternally) {
                        Uri externalUri = null;
                        String externalUrl = null;
                        try {
                            if (UriUtils.isWebUri(uri)) {
                                lastUrl = contentUrl;
                                return false;
                            }
                            externalUri = IntentBuilder.toExternalUri(uri);
                            externalUrl = externalUri.toString();
                            try {
                                IntentUtils.openInBrowser(view.getContext(), externalUrl);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            lastUrl = externalUrl;
                            return true;
                        } catch (Exception e) {
                            if (!UriUtils.isWebUri(uri)) {
                                if (externalUri != null) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                                    lastUrl = externalUrl;
                                    return true;
                                }
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                                lastUrl = contentUrl;
                                return true;
                            }
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                            lastUrl = contentUrl;
                            return true;
                        }
                    } else if ("file:///android_asset/webkit/".equals(contentUrl)) {
                        return false;
                    } else {
                        if ("about:blank".equalsIgnoreCase(contentUrl)) {
                            // Replay the previous URL, handing special schemes to their apps again
                            Uri prevUri = Uri.parse(lastUrl);
                            String prevScheme = "";
                            boolean retry = false;
                            if (prevUri != null) {
                                prevScheme = prevUri.getScheme();
                                retry = true;
                                // Any scheme outside this list, including a null scheme, leaves
                                // retry false. For example, a lastUrl of tel:123 fires the dial
                                // intent again, while an https page is reloaded into the WebView.
                                if (!"mivorio".equals(prevScheme) && !"tel".equals(prevScheme) && !"mailto".equals(prevScheme) && !"geo".equals(prevScheme) && !"market".equals(prevScheme) && !"vnd.youtube".equals(prevScheme)) {
                                    if (!"sms".equals(prevScheme)) {
                                        if (!"smsto".equals(prevScheme)) {
                                            retry = false;
                                        }
                                    }
                                }
                            }
                            if (retry) {
                                handleUrl(view, prevUri);
                                return true;
                            } else {
                                view.loadUrl(lastUrl);
                                return true;
                            }
                        } else {
                            // Every other URL is recorded and left for the WebView to load.
                            lastUrl = contentUrl;
                            return false;
                        }
                    }
                }
            }
        }

        /**
         * Records the data URI in lastUrl and then starts the action. On any failure it shows the
         * given message unless the resource id is 0 and returns false; the callers in handleUrl
         * consume the URL either way.
         */
        private boolean launchAction(String action, Uri data, int errorStringResId) {
            lastUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorStringResId == 0) {
                    return false;
                }
                Toast.makeText(getApplicationContext(), errorStringResId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Clears the loading state and the progress view and flushes cookies. After about:blank,
         * history is cleared so Back cannot step onto the blank page or the pages before it.
         */
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * about:blank is skipped so that currentUrl keeps the real page for refresh and retry.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            refreshMenuItem();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        /**
         * Request-based error overload; like the older overload, it passes the failing URL string
         * to handleLoadError.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Request-based overload; both overloads send navigation decisions through handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded in lastUrl and consumed, so nothing is loaded.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }
    }
}
