/*
 * Shows web content in a WebView and sends links with non-web schemes to other apps. The start
 * page is either a page named in the launching intent, a saved state, or the address held in a
 * string resource. onCreate configures the WebView and attaches PageClient and ChromeClient.
 * PageClient routes each navigation through handleUrl and offers a retry when the current page
 * fails to load. ChromeClient answers geolocation prompts, keeping a pending prompt in geoCallback
 * and geoOrigin until onRequestPermissionsResult settles it. currentUrl, pageLoading and
 * refreshItem are shared between the page callbacks and the options menu, and the lifecycle
 * methods pause and resume the WebView and cookie syncing.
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

public class Html76573 extends MivorioActivity {
    /**
     * Both location permissions are requested together with request code 1, the code that
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * One instance shared by every activity of this class; shouldShowAds asks it with the key
     * "none".
     */
    private static MivorioActivity.AdGate accessChecker = new MivorioActivity.AdGate();
    /**
     * Last address the WebView started loading, other than about:blank. The refresh action and the
     * retry button reload it, and handleLoadError compares against it to tell main-page failures
     * from failed subresources.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the connection-error dialog is only shown while it is
     * set.
     */
    private boolean resumed;
    /**
     * Holds a geolocation prompt that is still waiting for an answer while a permission request or
     * rationale dialog is open; onRequestPermissionsResult answers it and then clears it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Set to false here, so onCreate never turns on WebView geolocation and every prompt is
     * answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * This one flag drives the built-in zoom, zoom support, overview mode and wide viewport
     * settings in onCreate.
     */
    private boolean zoomEnabled = true;
    MenuItem refreshItem;
    WebView webView;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu built in the middle of a load
     * can still show the progress view.
     */
    private boolean pageLoading = false;
    int pendingIndex = -1;
    private int lastCode = -1;
    /**
     * While false, sms and smsto links go to startIntentForUri, and the branch for other non-web
     * schemes in handleUrl is skipped.
     */
    private boolean externalHandling = false;
    /**
     * Decides for every navigation whether the WebView loads it or whether it is handed to another
     * app, and keeps the load state and refresh indicator up to date.
     */
    private final class PageClient extends WebViewClient {
        /**
         * Last address handleUrl dealt with, including links sent to other apps. An about:blank
         * navigation replays it.
         */
        String lastUrl;

        private PageClient() {
            lastUrl = "";
        }
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps currentUrl pointing at the failed page after
            // handleLoadError blanks the view, so retry and refresh reload that page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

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

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older callback reports failingUrl, which handleLoadError compares with
            // currentUrl.
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        // Blanks the page and offers a retry when the current page fails to load.
        private void handleLoadError(final WebView wv, final String failedUrl) {
            // Only a failure of the page itself reacts here. For example, a failed image at
            // another address leaves the page as it is.
            if (currentUrl != null && currentUrl.equals(failedUrl)) {
                wv.loadUrl("about:blank");
                // The page is blanked in every case, but the dialog is only built while the
                // activity is resumed and not finishing.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Html76573.this);
                    alertBuilder.setTitle("No Internet connection");
                    alertBuilder.setMessage("Please check your connection and try again.");
                    alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // currentUrl is read when the button is clicked; because onPageStarted
                            // ignores about:blank, it still holds the page that failed.
                            if (currentUrl != null) {
                                wv.loadUrl(currentUrl);
                            }
                        }
                    });
                    alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertBuilder.create().show();
                }
            }

        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onLoadResource(WebView view, String url) {

        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Returns true when the URL is consumed here (opened in another app, replayed or dropped)
         * and false when the WebView should load it. The checks run in order and the first match
         * wins, so tel: is dialed even when externalHandling is on.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // When the app-URI check accepts the URI, the URI is consumed even if opening it
            // fails; the failure only produces a toast.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Html76573.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The number is taken out of the tel: URI and rebuilt, then opened with
                // ACTION_DIAL, which fills in the dialer without placing the call.
                String target = UriUtils.getPhoneNumber(uri);
                Uri dialUri = IntentBuilder.buildUri(target, IntentBuilder.DIAL_PHONE);
                startIntentWithFallback(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            } else if (!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE);
                startIntentForUri(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri mailUri = IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL);
                startIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL);
                startIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE);
                startIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri ytUri = IntentBuilder.buildUri(uri, IntentBuilder.DISPLAY_VIDEO);
                startIntentWithFallback(Intent.ACTION_VIEW, ytUri, R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {
                String intentStr = null;
                Uri intentUri = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    } else {
                        intentUri = IntentBuilder.toExternalUri(uri);
                        intentStr = intentUri.toString();

                        try {
                            IntentUtils.openInBrowser(view.getContext(), intentStr);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = intentStr;
                        return true;
                    }
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentStr;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                }

                lastUrl = url;
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Replays the last link if it was one handled outside the WebView, otherwise reloads it.
                Uri lastUri = Uri.parse(lastUrl);
                boolean canHandle = false;
                String lastUrlPrefix;
                // This scheme list matches the branches above, plus "mivorio", so each remembered
                // link is sent back into handleUrl instead of being loaded as a page.
                if (lastUri != null && (("mivorio".equals(lastUrlPrefix = lastUri.getScheme()) || "tel".equals(lastUrlPrefix) || "mailto".equals(lastUrlPrefix) || "geo".equals(lastUrlPrefix) || "market".equals(lastUrlPrefix) || "vnd.youtube".equals(lastUrlPrefix)) || "sms".equals(lastUrlPrefix) || "smsto".equals(lastUrlPrefix))) {
                    canHandle = true;
                }

                if (canHandle) {
                    handleUrl(view, lastUri);
                    return true;
                } else {
                    view.loadUrl(lastUrl);
                    return true;
                }
            } else {
                // Any other URL is loaded by the WebView and remembered for the about:blank
                // replay.
                lastUrl = url;
                return false;
            }
        }

        /**
         * lastUrl is recorded before the launch, so a later about:blank can replay the link even
         * if this launch failed. Any exception becomes a toast and a false result.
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
         * Same pattern as startIntentForUri, using a plain action intent. An errorMessage of 0
         * suppresses the toast.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing or failing
     * method is silently ignored, so the call does nothing in that case.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Handles storage quota and geolocation prompts from page scripts.
     */
    private final class ChromeClient extends WebChromeClient {
        private ChromeClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate; for example, an estimate of 5 MB is given a 10 MB
            // quota.
            quotaUpdater.updateQuota(2L * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both permissions must already be granted for the prompt to be allowed at once.
                if ((ContextCompat.checkSelfPermission(Html76573.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html76573.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    geoCallback = callback;
                    geoOrigin = origin;
                    // The system request is made directly unless the system says a rationale is
                    // warranted for either permission; in that case this dialog is shown first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html76573.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html76573.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html76573.this, Html76573.locationPermissions, 1);
                    } else {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html76573.this, Html76573.locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the rationale, or cancelling it, answers the
                                        // stored prompt with a denial without asking the system.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        (new AlertDialog.Builder(Html76573.this)).setMessage(msg).setPositiveButton(android.R.string.ok, okCancelListener).setNegativeButton(android.R.string.cancel, okCancelListener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // The list comes from a string array resource and is returned as it is to the base class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Html76573_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads appear is decided by the shared accessChecker with the key "none".
        return accessChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.webview_main);
    }

    /**
     * After the base refresh, the content ad is loaded again into the same layout and placement
     * that onCreate uses.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Replaces the refresh icon with a progress layout; onPageFinished puts the icon back by
     * clearing the action view.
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
        this.setActivityTitle(R.string.Html76573_activity_title);
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl call, so the first navigation already goes
        // through PageClient.
        this.webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, mixed content is allowed in compatibility mode and third-party cookies
        // are accepted for this view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden even when zoom is on; pinch zoom still works.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        IntentUtils.openInBrowser(webView.getContext(), url);
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
        String fileName = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            fileName = intent.getStringExtra("com.mivorio.dev712412.app759186.NAVIGATION_PAGE");
        }

        if (fileName != null && !fileName.equals("") && staysInsideAssetFolder("file:///android_asset/Html76573" + fileName)) {
            String passedPage = "file:///android_asset/Html76573" + fileName;
            this.webView.loadUrl(passedPage);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Html76573_webview_content));
        }

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Splits the path on both slash kinds and rejects any ".." segment. For example, "/a/../b" is
     * rejected, but "/a..b" passes because its segment is "a..b". A null path counts as outside.
     */
    private static boolean staysInsideAssetFolder(String page) {
        String path = Uri.parse(page).getPath();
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
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // If a load is already running when the menu is built, the progress view is shown at once.
        if (this.pageLoading) {
            this.updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }



    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps through the WebView history; once there is none, it goes to the
        // activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh loads currentUrl instead of calling reload, so after an error it reloads the
        // failed page rather than the blank page. reload is only used before any page has started.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        } else {
            if (this.webView != null) {
                if (this.currentUrl != null) {
                    this.webView.loadUrl(this.currentUrl);
                } else {
                    this.webView.reload();
                }
            }

            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a code-1 result with a stored prompt is handled here; everything else goes to the
        // base class.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // The prompt is allowed only if results exist and every one is granted. For example,
            // [GRANTED, DENIED] gives false, and an empty array also counts as a denial.
            boolean allowed = true;
            if (grantResults.length > 0) {
                int[] results = grantResults;
                int count = grantResults.length;

                for (int index = 0; index < count; ++index) {
                    int result = results[index];
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allowed = false;
                        break;
                    }
                }
            } else {
                allowed = false;
            }

            // The stored prompt is answered exactly once and then cleared, so a later result
            // cannot answer it again.
            this.geoCallback.invoke(this.geoOrigin, allowed, false);
            this.geoCallback = null;
            this.geoOrigin = null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
}
