/*
 * Hosts a WebView that shows either a bundled asset page named by an intent extra or a configured
 * start URL, and sends link clicks to other apps by URI scheme. onCreate sets up the view and
 * picks the first page. The inner page client records each started URL as homeUrl and sets the
 * loading flag that drives the refresh item's progress view; a failure on homeUrl blanks the page
 * and offers a retry. The chrome client answers geolocation prompts, keeping the callback and
 * origin in fields until onRequestPermissionsResult resolves them under request code 1, while
 * lifecycle callbacks pause and resume the WebView and cookie syncing and set the resumed flag
 * that gates dialogs.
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

public class Html76557 extends MivorioActivity {
    /**
     * Both location permissions are requested together, and onRequestPermissionsResult grants
     * geolocation only if every entry in the result is granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so every instance of this activity shares it; shouldShowAds asks it with the key
     * "none".
     */
    private static MivorioActivity.AdGate sharedHelper = new MivorioActivity.AdGate();
    WebView webView;
    MenuItem refreshItem;
    /**
     * Set by onPageStarted to each started URL except about:blank, so it tracks the latest real
     * page; refresh reloads it and showConnectionError reacts only to failures of this URL.
     */
    private String homeUrl;
    /**
     * True between onResume and onPause; the connection-error dialog is built only while this is
     * true.
     */
    private boolean resumed;
    /**
     * Set together with pendingGeoOrigin when a permission prompt is raised for a page, and
     * cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    int pendingIndex = -1;
    private int lastIndex = -1;
    /**
     * When false, sms and smsto links go to launchExternalIntent and other unmatched links load in
     * the WebView; when true, sms links skip that branch and non-web URIs are converted and handed
     * to a browser.
     */
    private boolean useExternalHandler = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * inflated mid-load still shows the progress view.
     */
    private boolean loading = false;
    /**
     * Starts false and nothing shown here sets it, so as written every geolocation prompt is
     * denied and the setting in onCreate is skipped.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Looks up a public no-argument WebView method by name through reflection and invokes it on
     * the current view. A missing method, an access failure or an exception thrown inside the
     * method is swallowed, and nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException unused) {
            }
        }
    }

    /**
     * Appends the identifier to the asset prefix with no separator, parses it as a URI and rejects
     * any path with a ".." segment, splitting on both slash kinds. Example: "/index.html" gives
     * segments "", "android_asset", "Html76557", "index.html" and passes; "/a/../b" or "/a\..\b"
     * fails. A null path also fails.
     */
    private static boolean isAssetPage(String pageIdentifier) {
        String path = Uri.parse("file:///android_asset/Html76557" + pageIdentifier).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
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
        return getString(R.string.Html76557_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return sharedHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    /**
     * After the base refresh, loads a fresh ad into the same contentAdLayout container that
     * onCreate fills.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    /**
     * Swaps the refresh icon for the progress layout; onPageFinished removes it again. Does
     * nothing before the menu is inflated, because refreshItem is still null then.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.webview_refresh_progress);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html76557_activity_title);
        // The sync manager must exist before onPause, onResume and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView) findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases go under the app's own data directory, named from the package.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // On Lollipop and later, HTTP content inside HTTPS pages loads in compatibility mode and
        // third-party cookies are accepted for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugin state is set only above API 7, where the setting exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden in every
        // case.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Tries an app that can view the URL with its MIME type first, then a browser, and shows a
        // toast only when neither can be found.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html76557.this.startActivity(i);
                } catch (ActivityNotFoundException unused) {
                    try {
                        IntentUtils.openInBrowser(Html76557.this.webView.getContext(), url);
                    } catch (ActivityNotFoundException unused2) {
                        Toast.makeText(Html76557.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // A valid asset identifier from the intent wins; without one, saved state is restored, and
        // only a fresh start loads the configured content URL. A missing extra returns null, which
        // the null check below routes to the fallback.
        String pageIdentifier = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageIdentifier = intent.getStringExtra("com.mivorio.dev712412.app759186.NAVIGATION_PAGE");
        }
        if (pageIdentifier == null || pageIdentifier.equals("") || !isAssetPage(pageIdentifier)) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Html76557_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Html76557" + pageIdentifier);
        }
        // The ad container is filled after the first load is started.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // refreshItem is captured here so the page client can switch its action view later.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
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
        // Back walks WebView history first and reaches the activity only when no history is left;
        // onPageFinished clears history on about:blank, so back from the blank error page leaves
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        // homeUrl still holds the failed page after a connection error, because about:blank never
        // overwrites it, so refresh retries that page; reload is used only before any page has
        // started.
        if (this.webView != null) {
            if (this.homeUrl != null) {
                this.webView.loadUrl(this.homeUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses WebView timers and media through reflection, and stops cookie syncing until
        // onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grants only when the result array is non-empty and each entry is PERMISSION_GRANTED.
        // Example: [GRANTED, DENIED] ends the loop at index 1 with false; an empty array also
        // means false.
        boolean granted = true;
        // Request code 1 is the location permission request made for a pending geolocation prompt.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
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
        // The third argument false asks the WebView not to remember the decision for the origin,
        // so the next prompt asks again; the fields are cleared so a later result with code 1 is
        // passed to the superclass.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView through reflection and restarts the cookie syncing stopped in
        // onPause.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward list in the bundle, which onCreate restores only when
        // no asset page is requested.
        this.webView.saveState(outState);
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
     * Handles storage quota and geolocation prompts raised by page scripts.
     */
    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }


        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size the page asked for; for example a 5 MB estimate
            // yields a 10 MB quota, whatever the current quota is.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!Html76557.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(Html76557.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html76557.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                // Stored before asking so the dialog listeners or onRequestPermissionsResult can
                // answer the page later.
                Html76557.this.pendingGeoCallback = callback;
                Html76557.this.pendingGeoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html76557.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html76557.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // BUTTON_POSITIVE triggers a fresh system request. BUTTON_NEGATIVE
                            // denies the origin.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    Html76557.this.pendingGeoCallback.invoke(Html76557.this.pendingGeoOrigin, false, false);
                                    return;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html76557.this, Html76557.locationPermissions, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    // Dismissing the dialog with back or a tap outside denies the origin the same
                    // way the negative button does.
                    new AlertDialog.Builder(Html76557.this).setMessage(Html76557.this.getString(R.string.location_permission_request)).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Html76557.this.pendingGeoCallback.invoke(Html76557.this.pendingGeoOrigin, false, false);
                        }
                    }).create().show();
                } else {
                    // Uses request code 1, the only code onRequestPermissionsResult handles
                    // itself.
                    ActivityCompat.requestPermissions(Html76557.this, Html76557.locationPermissions, 1);
                }
            }
        }
    }

    /**
     * Decides for each navigation whether the WebView loads it or another app gets it, and turns
     * failures of the current page into a retry dialog.
     */
    private final class PageWebViewClient extends WebViewClient {
        /**
         * The last URL this client loaded, handed off or built an intent for; handleUrl replays it
         * when the WebView lands on about:blank.
         */
        String lastUrl;

        private PageWebViewClient() {
            this.lastUrl = "";
        }

        /**
         * Only a failure of homeUrl reacts; errors for other URLs, such as a single image, are
         * ignored. The page is blanked first, and the dialog is built only while the activity is
         * resumed and not finishing.
         */
        private void showConnectionError(final WebView view, String failingUrl) {
            if (Html76557.this.homeUrl != null && Html76557.this.homeUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (Html76557.this.resumed && !Html76557.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html76557.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Html76557.this.homeUrl != null) {
                                // Retry reloads homeUrl, which still names the failed page because
                                // onPageStarted skips about:blank.
                                view.loadUrl(Html76557.this.homeUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Html76557.this.loading = false;
            if (Html76557.this.refreshItem != null) {
                MenuItemCompat.setActionView(Html76557.this.refreshItem, null);
            }
            // Flushes cookies to storage after each page; clearing history on the blank page
            // removes every earlier entry so back leaves the activity.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                Html76557.this.homeUrl = url;
            }
            // Setting loading before updateRefreshItem lets a menu inflated later still show
            // progress.
            Html76557.this.loading = true;
            Html76557.this.updateRefreshItem();
        }


        @Override
        public final void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // Error callback for older API levels; passes the failing URL to the shared handler.
            showConnectionError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Newer error callback; the request URL is compared with homeUrl the same way.
            showConnectionError(view, request.getUrl().toString());
        }


        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Leaves SSL errors to the default WebViewClient handling.
            super.onReceivedSslError(view, handler, error);
        }


        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both override callbacks funnel into handleUrl, where true means the WebView must not
            // load the URL.
            return handleUrl(view, request.getUrl());
        }


        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is reported as handled, so the WebView loads nothing for it.
            if (url == null || url.equals("")) {
                this.lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Scheme checks run in a fixed order: app URIs, tel, sms/smsto (only without the external
         * handler), mailto, geo, market and vnd.youtube each go to another app. Then comes the
         * external-handler branch, the WebView's own asset URL, and the about:blank replay;
         * anything else loads in the WebView. Example: "tel:123" builds a dial URI, launchIntent
         * stores it in lastUrl, and true is returned.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            boolean success = false;
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Html76557.this, uri)) {
                    Toast.makeText(Html76557.this.getApplicationContext(), Html76557.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                }
                // A failed app launch still counts as handled, so the WebView never tries to load
                // the app URI.
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                launchIntent(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.getPhoneNumber(uri), IntentBuilder.DIAL_PHONE), R.string.dialer_not_available);
                return true;
            } else if (!Html76557.this.useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.DISPLAY_VIDEO), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html76557.this.useExternalHandler) {
                String browserUrl = null;
                Uri browserUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        this.lastUrl = urlString;
                        return false;
                    }
                    browserUri = IntentBuilder.toExternalUri(uri);
                    browserUrl = browserUri.toString();
                    try {
                        IntentUtils.openInBrowser(view.getContext(), browserUrl);
                    } catch (ActivityNotFoundException unused) {
                        Toast.makeText(Html76557.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = browserUrl;
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(Html76557.this.getApplicationContext(), Html76557.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.formatUrl(UriUtils.toDisplayString(uri))}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = urlString;
                        return true;
                    } else if (browserUri != null) {
                        Toast.makeText(Html76557.this.getApplicationContext(), Html76557.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(browserUri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = browserUrl;
                        return true;
                    } else {
                        Toast.makeText(Html76557.this.getApplicationContext(), Html76557.this.getString(R.string.failed_to_open_url, new Object[]{UriUtils.toDisplayString(uri)}), Toast.LENGTH_SHORT).show();
                        this.lastUrl = urlString;
                        return true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else {
                if ("about:blank".equalsIgnoreCase(urlString)) {
                    // A blank page after an external link: replay that link instead of reloading it in the WebView.
                    Uri previousUri = Uri.parse(this.lastUrl);
                    if (previousUri != null) {
                        String previousScheme = previousUri.getScheme();
                        if ("mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme) || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme) || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                            success = true;
                        }
                    }
                    if (success) {
                        handleUrl(view, previousUri);
                    } else {
                        view.loadUrl(this.lastUrl);
                    }
                    return true;
                }
                // Recording each page the WebView loads lets a later about:blank return to it.
                this.lastUrl = urlString;
                return false;
            }
        }

        /**
         * Records the URI before starting the activity so a following about:blank can replay it;
         * any exception counts as failure, and the toast is skipped when errorMessageId is 0.
         * Returns whether the activity started.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            this.lastUrl = uri.toString();
            try {
                Html76557.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(Html76557.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntent, but IntentUtils builds the intent from the URI and scheme, and the
         * failure toast is always shown.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                Html76557.this.startActivity(intent);
                return true;
            } catch (Exception unused) {
                Toast.makeText(Html76557.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }
}
