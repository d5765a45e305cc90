/*
 * Hosts a WebView that shows bundled HTML pages or a configured start page, in an activity that
 * also places a content ad. onCreate sets up the WebView and attaches two clients. ChromeClient
 * answers storage-quota and geolocation prompts. PageClient tracks the current and last URLs,
 * drives the refresh spinner, shows a retry dialog on load errors and sends non-web schemes to
 * other apps. Fields carry state between them: PageClient writes currentUrl and pageLoading for
 * the refresh menu and retry dialog, resumed gates the dialog, and a geolocation request parks its
 * callback until onRequestPermissionsResult answers it.
 */
package com.mivorio.dev712412.app759186;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html76600 extends MivorioActivity {

    /**
     * Passed as the second argument to IntentBuilder.buildUri for mailto and geo links; the shown
     * code uses it for nothing else.
     */
    private static final int ACTIVITY_SEND_EMAIL = 5418;
    /**
     * Request code that onRequestPermissionsResult checks to tell its own location request apart
     * from any other.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Both location permissions are requested together, and onRequestPermissionsResult allows the
     * page only when every entry comes back granted.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so one instance is shared by every activity of this class; shouldShowAds asks it
     * whether ads are on.
     */
    private static MivorioActivity.AdGate activityHelper = new MivorioActivity.AdGate();
    WebView webView;
    MenuItem refreshItem;
    int pendingIndex = -1;
    private int pendingFlag = -1;
    /**
     * URL of the last page started other than about:blank. The retry dialog and the refresh item
     * reload it, and showRetryDialog compares failing URLs against it.
     */
    private String currentUrl;
    /**
     * Starts false and is not reassigned in the shown code, so handleUrl runs its sms branch and
     * skips the external-link branch.
     */
    private boolean externalLinks = false;
    /**
     * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it to restore the
     * spinner if the menu is built during a load.
     */
    private boolean pageLoading = false;
    /**
     * Read by onCreate and ChromeClient; as initialised to false, WebView geolocation stays off
     * and every prompt is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all four zoom-related settings in onCreate at once.
     */
    private boolean zoomEnabled = true;
    /**
     * Set only while a system permission request or rationale dialog is pending, and cleared once
     * onRequestPermissionsResult has answered it.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;
    /**
     * True only between onResume and onPause; showRetryDialog checks it so that no dialog opens on
     * an activity in the background.
     */
    private boolean resumed;

    /**
     * Calls a public no-argument WebView method by name through reflection, so onPause and
     * onResume can pass "onPause" or "onResume". A missing method, an access failure or an
     * exception thrown inside the call is swallowed and nothing happens; a null webView is
     * skipped.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException |
                    IllegalAccessException |
                    InvocationTargetException e) {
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
        return getString(R.string.Html76600_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Lets the base class refresh its ads first, then loads the content placement into the same
     * contentAdLayout that onCreate fills.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Swaps the refresh item's view for a progress layout; onPageFinished restores it by setting
     * the action view back to null. The null check covers onPageStarted firing before the options
     * menu exists.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.webview_refresh_progress);
        }
    }

    /**
     * Answers requests from page content that need a decision outside the page: database storage
     * quotas and geolocation.
     */
    private final class ChromeClient
            extends android.webkit.WebChromeClient {

        /**
         * Grants twice the page's estimated database size rather than the exact amount. For
         * example, an estimate of 5 MB yields a quota of 10 MB.
         */
        @Override
        public final void onExceededDatabaseQuota(String url,
                                                  String databaseIdentifier,
                                                  long currentQuota,
                                                  long estimatedSize,
                                                  long totalUsedQuota,
                                                  android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * With both location permissions already held, the origin is allowed at once and the
         * choice is not retained (third argument false). Otherwise the callback and origin are
         * stored for onRequestPermissionsResult. The system request then starts directly, or after
         * a rationale dialog when Android says one should be shown.
         */
        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html76600.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html76600.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    locationCallback = callback;
                    locationOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html76600.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Html76600.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message;
                        message = getString(R.string.location_permission_request);
                        // OK starts the system permission request, whose answer arrives in
                        // onRequestPermissionsResult; Cancel denies the stored origin at once.
                        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html76600.this,
                                                locationPermissions,
                                                LOCATION_PERMISSION_REQUEST_CODE);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        locationCallback.invoke(locationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without a button, for example with Back, also
                        // denies, so the page is not left waiting on an unanswered callback.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Html76600.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, buttonListener)
                                .setNegativeButton(android.R.string.cancel, buttonListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Html76600.this,
                                locationPermissions,
                                LOCATION_PERMISSION_REQUEST_CODE);
                    }
                }
            } else {
                // Geolocation is off for this screen, so the origin is refused without asking.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Follows page loads and decides, for each navigation, whether the WebView loads it or another
     * app or the browser takes it. lastUrl records the latest URL it handled, so an about:blank
     * navigation can return to it.
     */
    private final class PageClient
            extends WebViewClient {
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        /**
         * Ends the loading state and flushes cookies to storage. When about:blank has finished
         * loading, the history is cleared, so the blank page that showRetryDialog loads after an
         * error has nothing behind it.
         */
        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * about:blank is kept out of currentUrl, so after an error currentUrl still names the
         * failed page that Retry and refresh reload.
         */
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        /**
         * Older error callback; both overloads go through showRetryDialog.
         */
        @Override
        public final void onReceivedError(final WebView view, int errorCode, String description, String url) {
            showRetryDialog(view, url);
        }

        /**
         * Called for any failed request, sub-resources included; the URL comparison in
         * showRetryDialog limits the dialog to the page being shown.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();	// return value is not used
            showRetryDialog(view, request.getUrl().toString());
        }

        /**
         * Defers to the base WebViewClient, whose default cancels the load, so a page with a
         * certificate error is not shown.
         */
        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Acts only when the failed URL equals currentUrl. A failing main page gets blanked, and a
         * dialog offers Retry, which reloads currentUrl. A failing image on that page has a
         * different URL and is ignored. The page is blanked even when the activity is paused or
         * finishing; only the dialog is skipped then.
         */
        private void showRetryDialog(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (!resumed || isFinishing()) {
                    return;
                }
                AlertDialog.Builder alert = new AlertDialog.Builder(Html76600.this);
                alert.setTitle("No Internet connection");
                alert.setMessage("Please check your connection and try again.");
                alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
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

        /**
         * Returning the base result, which is null, leaves every request to the WebView's normal
         * loading.
         */
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Newer overload; it has no empty-URL check and passes the request URL straight to
         * handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        /**
         * A null or empty URL is cancelled (true) and stored in lastUrl; any other URL is parsed
         * and routed through handleUrl.
         */
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Returns true when the navigation is handled here or cancelled, and false when the
         * WebView should load it itself. The checks run in a fixed order: app URIs, tel, sms or
         * smsto when external links are off, mailto, geo, market and vnd.youtube. After those come
         * the external-link mode, the asset webkit page, about:blank, and finally plain loading.
         * For example, a tel link never reaches the WebView: the dialer opens with the number
         * UriUtils extracts, and true is returned.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String link = uri.toString();
            // App URIs go to IntentUtils.openAppUri; if that fails a toast shows the URI, and the
            // load is cancelled either way.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Html76600.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                String text = UriUtils.getPhoneNumber(uri);
                // Dial, SMS and market links all pass IntentBuilder.DIAL_PHONE to IntentBuilder.
                launchActivity(Intent.ACTION_DIAL, IntentBuilder.buildUri(text, IntentBuilder.DIAL_PHONE), R.string.dialer_not_available);
                return true;
            }
            // Skipped when external links are on, so sms links then fall through to the
            // external-link branch.
            if (!externalLinks
                    && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                // mailto and geo pass ACTIVITY_SEND_EMAIL instead, and each launch names its own
                // toast for when no app can take the intent.
                launchActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, ACTIVITY_SEND_EMAIL), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, ACTIVITY_SEND_EMAIL), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchActivity(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.DISPLAY_VIDEO), R.string.no_app_found_to_open_url);
                return true;
            }
            // In external-link mode, web URIs still load in the WebView (false). Any other URI is
            // converted by IntentBuilder.toExternalUri and handed to the browser. If conversion or
            // opening throws anything other than ActivityNotFoundException, the catch uses the
            // most specific URI it has for the failure toast and cancels the load.
            if (externalLinks) {
                Uri externalUri = null;
                String updatedUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = link;
                        return false;
                    }
                    externalUri = IntentBuilder.toExternalUri(uri);
                    updatedUrl = externalUri.toString();
                    try {
                        IntentUtils.openInBrowser(view.getContext(), updatedUrl);
                    } catch (ActivityNotFoundException e) {
                        // A missing browser only produces a toast; the navigation still counts as
                        // handled.
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    lastUrl = updatedUrl;
                    return true;
                } catch (Exception e2) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.toDisplayString(uri))),
                                Toast.LENGTH_SHORT)
                                .show();
                        lastUrl = link;
                        return true;
                    }
                    if (externalUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)),
                                Toast.LENGTH_SHORT)
                                .show();
                        lastUrl = updatedUrl;
                        return true;
                    }
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                    lastUrl = link;
                    return true;
                }
            }
            if ("file:///android_asset/webkit/".equals(link)) {
                // leave this URL to the WebView
                return false;
            }
            if ("about:blank".equalsIgnoreCase(link)) {
                // go back to the last known URL: schemes handled by other apps are
                // dispatched again, anything else is loaded in the WebView
                Uri retryUri = Uri.parse(lastUrl);
                boolean retry;
                if (retryUri != null) {
                    String retryUriScheme = retryUri.getScheme();
                    retry = "mivorio".equals(retryUriScheme)
                            || "tel".equals(retryUriScheme)
                            || "mailto".equals(retryUriScheme)
                            || "geo".equals(retryUriScheme)
                            || "market".equals(retryUriScheme)
                            || "vnd.youtube".equals(retryUriScheme)
                            || "sms".equals(retryUriScheme)
                            || "smsto".equals(retryUriScheme);
                } else {
                    retry = false;
                }
                if (retry) {
                    handleUrl(view, retryUri);
                    return true;
                } else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            }
            // Any other URL, such as a regular web page while external links are off, is
            // remembered and left for the WebView to load.
            lastUrl = link;
            return false;
        }

        /**
         * Stores the URI as lastUrl before trying, so a later about:blank navigation can repeat
         * the launch. Any exception from startActivity, not only a missing app, returns false and
         * shows a toast when errResId is nonzero. handleUrl ignores the result and cancels the
         * navigation either way.
         */
        private boolean launchActivity(String action, Uri uri, int errResId) {
            lastUrl = uri.toString();
            boolean retVal = true;
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception ex) {
                if (errResId != 0) {
                    Toast.makeText(getApplicationContext(),
                            errResId,
                            Toast.LENGTH_SHORT)
                            .show();
                }
                retVal = false;
            }
            return retVal;
        }

        /**
         * Same pattern for sms links: the intent comes from IntentUtils.createIntent with the URI
         * and its scheme, and any failure shows a fixed toast and returns false.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent;
                intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html76600_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
        // onResume, which fail if no instance was created.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, mixed secure and insecure content loads in compatibility mode, and
        // third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            //noinspection deprecation
            webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden, and
        // pages open zoomed out to fit a wide viewport.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // The WebView never saves downloads itself. The URL goes first to any app for its MIME
        // type, then to the browser, and a toast appears only if both fail.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // user did not have an app installed to handle url
                    try {
                        IntentUtils.openInBrowser(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev712412.app759186.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            String assetFileUrl = "file:///android_asset/Html76600" + navigationPage;
            webView.loadUrl(assetFileUrl);
        } else {
            // Saved state is used only without a navigation page extra; with one, the asset page
            // is loaded afresh.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html76600_webview_content));
            }
        }
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // A load that started before the menu existed found no item in onPageStarted, so the
        // spinner is applied here.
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
        // Back first steps through the WebView's history, and only reaches the activity once there
        // is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Refresh prefers currentUrl, so after an error it reloads the failed page rather than the
        // about:blank placeholder; reload is the fallback before any page has started. The item
        // counts as handled even when webView is null.
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        // Pauses the WebView and cookie syncing along with the activity, and clears resumed so
        // showRetryDialog opens no dialog while paused.
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Results for other request codes, or arriving with no stored callback, go to the base
        // class. Otherwise the page is allowed only if every result is granted, and an empty array
        // counts as denied; for example, results of granted and denied give false. The callback
        // and origin are cleared afterwards so the same prompt cannot be answered twice.
        if (requestCode != LOCATION_PERMISSION_REQUEST_CODE
                || locationCallback == null
                || locationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        boolean allGranted = true;
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        } else {
            allGranted = false;
        }
        locationCallback.invoke(locationOrigin, allGranted, false);
        locationCallback = null;
        locationOrigin = null;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        // Mirrors onPause: resumes the WebView and cookie syncing, and marks the activity resumed
        // so error dialogs may show again.
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's history and page state into the bundle that onCreate restores when
        // no navigation page extra is given.
        super.onSaveInstanceState(outState);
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

}
