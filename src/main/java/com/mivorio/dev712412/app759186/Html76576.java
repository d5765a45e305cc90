/*
 * Shows HTML content in a WebView, starting from a bundled asset page named by an intent extra,
 * from saved state, or from a string resource. PageWebViewClient tracks page loads: it swaps the
 * refresh menu item for a progress view while a page loads, remembers currentUrl for refresh and
 * retry, and sends links with non-web schemes through handleUrl to other apps. PageChromeClient
 * answers geolocation prompts, parking the WebView callback and origin in fields that
 * onRequestPermissionsResult resolves later under request code 1. The lifecycle methods pause and
 * resume the WebView and cookie syncing, and save and restore its history.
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

public class Html76576 extends MivorioActivity {

private static final int NO_MENU_OPTION = -1;
    int menuOptionIndex = NO_MENU_OPTION;
    MenuItem refreshItem;
    /**
     * The last URL that began loading other than about:blank. It is null until the first page
     * starts, and refresh and the retry dialog both reload it.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the retry dialog is only shown while it is true.
     */
    private boolean resumed;
    WebView webView;

    /**
     * Both location permissions are requested together under request code 1, the code that
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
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
        return getString(R.string.Html76576_activity_title);
    }
    /**
     * Static, so one gate serves every instance of this activity; shouldShowAds asks it with the
     * key "none".
     */
    private static MivorioActivity.AdGate accessChecker = new MivorioActivity.AdGate();

    @Override
    protected final boolean shouldShowAds() {
        return accessChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

            // Loads the content ad into contentAdLayout after the base class has refreshed its own
            // ads.
            AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    private int lastErrorCode = -1;
    /**
     * While false, sms and smsto links go to openExternalIntent and handleUrl skips its
     * external-open block. When true, only web URIs stay in the WebView and other URIs open in a
     * browser.
     */
    private boolean externalOpenEnabled = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu created in the middle of a
     * load can show the progress view at once.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Set together with pendingGeoOrigin while a location permission request is outstanding;
     * onRequestPermissionsResult uses both and then clears them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Replaces the refresh action with a progress layout. Before the menu exists refreshItem is
     * null and nothing happens; onCreateOptionsMenu catches up by checking loading.
     */
    protected final void disableRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
        }
    }

    // Calls a WebView lifecycle method by name, ignoring it where it is not available
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                // getMethod finds only public methods with no parameters, and each reflection
                // exception is swallowed, so a method that is missing or fails makes the call a
                // no-op.
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html76576_activity_title);

        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        String url = "";
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        // The same flag also decides, in PageChromeClient, whether location prompts are answered
        // at all.
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the path from the package name, e.g. a package p gives "/data/data/p/databases/".
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, the WebView may load some HTTP content inside HTTPS pages and accepts
        // third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
           CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // One flag drives zoom support and wide-viewport overview together. The on-screen zoom
        // buttons stay hidden, so zooming is by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that views the URL with its MIME type; if none exists
        // it falls back to a browser, and if that fails too a toast is shown.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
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

        Intent intent = getIntent();
        String navigationPage = "";
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev712412.app759186.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            url = "file:///android_asset/Html76576"+navigationPage;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Restoring state brings back the back/forward history instead of loading a fresh
            // page.
            webView.restoreState(savedInstanceState);
        } else {
            url = getString(R.string.Html76576_webview_content);
            webView.loadUrl(url);
        }
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The menu may be built while a page is already loading, so the progress view is applied
        // here as well.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            disableRefresh();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when no earlier page exists does the activity
        // handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            if (webView != null) {
                // currentUrl is reloaded rather than calling reload(), because after an error the
                // WebView shows about:blank and reload() would just reload that blank page.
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

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing the WebView and stopping cookie sync here pairs with the restart in onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a result for request code 1 with a parked callback is handled here; any other
        // result goes to the base class.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            boolean allGranted = (grantResults.length > 0);
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            // The third argument false asks the WebView not to retain the decision, so a later
            // request prompts again.
            pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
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
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Pairs with restoreState in onCreate, which runs when no navigation extra is given.
        webView.saveState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private final class PageChromeClient extends WebChromeClient {
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                long currentQuota, long estimatedSize,
                long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater){
            // Grants twice the estimated size; e.g. an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // With geolocation off, every origin is refused at once and is never asked about again
            // in this call.
            if (!geolocationEnabled)
            {
                callback.invoke(origin, false, false);
            }
            else if (ContextCompat.checkSelfPermission(Html76576.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(Html76576.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                callback.invoke(origin, true, false);
            }
            else {
                // Remember the request until the permission result arrives
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // When no rationale is needed the system dialog is shown directly; otherwise the
                // explanation dialog comes first and its OK button makes the same request.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(Html76576.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Html76576.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    ActivityCompat.requestPermissions(Html76576.this, locationPermissions, 1);
                }
                else
                {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html76576.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel refuses location for the parked origin without asking
                                    // the system.
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog with back or an outside touch is treated like
                            // Cancel.
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    new AlertDialog.Builder(Html76576.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                }
            }
        }
    }

    private final class PageWebViewClient extends WebViewClient {
        /**
         * The last URL this client handled or handed to another app. The about:blank branch of
         * handleUrl uses it to repeat that navigation.
         */
        String lastUrl = "";

        public void onLoadResource(WebView view, String url) {
        }

        public void onPageFinished(WebView view, String url) {
            // Ending the load puts the plain refresh button back in place of the progress view.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            // After an error the blank page is loaded, and clearing history stops the back key
            // from walking back through it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps naming the page that failed, for
            // refresh and retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            disableRefresh();
        }

        private void showRetryDialog(final WebView view, String url) {
            // Only a failure of the current main page reacts. A failed image at another URL does
            // not match currentUrl and is ignored.
            if (currentUrl != null && currentUrl.equals(url)) {
                // Loading a blank page replaces the WebView's built-in error page.
                view.loadUrl("about:blank");
                // The dialog needs a visible activity that is not finishing.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder b = new AlertDialog.Builder(Html76576.this);
                    b.setTitle("No Internet connection");
                    b.setMessage("Please check your connection and try again.");
                    b.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    b.create().show();
                }
            }
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Used before API 23, where only the failing URL string is given.
            showRetryDialog(view, failingUrl);
        }


        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
          error.getErrorCode();
          // The newer callback also reports sub-resource failures; showRetryDialog filters them by
          // URL.
          showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Certificate errors are left to the default handling, which cancels the load
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns true when the WebView must not load the URI itself. Checks run in order: app
         * URIs, tel, sms/smsto, mailto, geo, market, vnd.youtube, the external-open block, the
         * webkit asset page, about:blank, then any other URL.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Html76576.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                // Recording the URI lets a later about:blank retry send it to the app again.
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // Phone links open the dialer with the number filled in, not a direct call.
                startIntent(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.toDialUri(uri), IntentBuilder.DIAL_PHONE), R.string.dialer_not_available);
                return true;
            }
            if (!externalOpenEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalIntent(IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                startIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.DISPLAY_VIDEO), R.string.no_app_found_to_open_url);
                return true;
            }
            // Web links stay in the WebView, everything else is handed to an external app
            if (externalOpenEnabled) {
                Uri javaUri = null;
                String externalUrl = null;
                try {
                    // Web URIs load inside the WebView, and lastUrl records them for a retry.
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    javaUri = IntentBuilder.toExternalUri(uri);
                    externalUrl = javaUri.toString();
                    try {
                        IntentUtils.openInBrowser(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if(javaUri!=null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(javaUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            }
            // This asset URL always loads inside the WebView and does not update lastUrl.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // A blank page after an error: retry the last link, handing special schemes to their apps again
            if ("about:blank".equalsIgnoreCase(url)) {
                // The scheme of the remembered URL picks the path: e.g. a lastUrl of "tel:123" is
                // dispatched to the dialer again, and an http URL is loaded into the WebView
                // again.
                Uri lastUri = Uri.parse(lastUrl);
                boolean lastUrlHandled = false;
                if (lastUri != null) {
                    String lastUriScheme = lastUri.getScheme();
                    lastUrlHandled = 
                        "mivorio".equals(lastUriScheme) ||
                        "tel".equals(lastUriScheme) ||
                        "mailto".equals(lastUriScheme) ||
                        "geo".equals(lastUriScheme) ||
                        "market".equals(lastUriScheme) ||
                        "vnd.youtube".equals(lastUriScheme) ||
                        "sms".equals(lastUriScheme) ||
                        "smsto".equals(lastUriScheme);
                }
                if (lastUrlHandled) {
                    handleUrl(view, lastUri);
                    return true;
                }
                // A last URL with no special scheme is loaded straight into the WebView.
                view.loadUrl(lastUrl);
                return true;
            }
            // Any other URL is recorded and left for the WebView to load.
            lastUrl = url;
            return false;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and recorded as lastUrl.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        private boolean startIntent(String action, Uri uri, int notFoundMessageResId) {
            // lastUrl is set before the start attempt, so even a failed attempt can be retried
            // from about:blank. A resource id of 0 means no toast on failure.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (notFoundMessageResId != 0) {
                    Toast.makeText(getApplicationContext(), notFoundMessageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the intent from the URI and scheme; on any failure a fixed toast is shown and
         * false returned.
         */
        private boolean openExternalIntent(Uri uri, String scheme) {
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
    }
}
