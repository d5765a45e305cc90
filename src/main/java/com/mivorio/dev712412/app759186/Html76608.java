/*
 * Hosts a WebView screen that shows either a bundled HTML asset chosen by an intent extra or a
 * page URL taken from a string resource. It routes link clicks through handleUrl, which hands
 * special schemes to other apps and keeps ordinary web pages inside the view. Page lifecycle
 * callbacks update the shared currentUrl and loading fields, and these drive the refresh menu
 * spinner, the Retry action and the connection-error dialog. Geolocation requests from pages are
 * answered directly, or parked in pendingGeoCallback and pendingGeoOrigin until the runtime
 * permission result arrives in onRequestPermissionsResult under request code 1.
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

public class Html76608 extends MivorioActivity {
    @Override
    public final String[] getActivityClasses() {return getResources().getStringArray(R.array.activity_000_classes);}
    @Override
    protected final String getActivityType() {return "HTML Archive"; }
    @Override
    protected final String getActivityTitle() {return getString(R.string.Html76608_activity_title); }
    @Override
    protected final boolean shouldShowAds() {return adHelper.isEnabled(this, "none"); }
    @Override
    protected final void setContentLayout() { setContentView(R.layout.webview_main); }

    

    /**
     * Holds the last page URL reported by onPageStarted, excluding about:blank. The refresh item,
     * the Retry button and the main-page error filter in showErrorDialog all read it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause, so the error dialog is never built for a window in
     * the background.
     */
    private boolean resumed;
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means not yet resolved. onCreate fills it once from MenuActionHelper.
     */
    int themeIndex = -1;
    private int lastIndex = -1;
    /**
     * When true, non-web links open in the external browser and the sms and smsto branch in
     * handleUrl is skipped, so those schemes fall into the external-link branch.
     */
    private boolean useExternalLinks = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. A load can begin before the options menu
     * exists, so onCreateOptionsMenu checks this flag to show the spinner late.
     */
    private boolean loading = false;
    /**
     * While false, the WebView geolocation setting stays off and every page prompt is denied at
     * once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives the four zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * A page's location request is parked in this field and the next one while the system
     * permission dialog or the rationale dialog is open.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Fine and coarse location are always requested together, under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    // Calls a no-argument WebView method by name, ignoring it when unavailable
    private void invokeWebViewMethod(String methodName) {
        // A null webView or a missing method makes this call a no-op, and all three reflection
        // exceptions are swallowed, so the lifecycle hooks never crash on it.
        if (webView != null) {
            Class webViewClass = WebView.class;
            try {
                Method method = webViewClass.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
    private static MivorioActivity.AdGate adHelper = new MivorioActivity.AdGate();

    
    @Override
    public final void onContentReady() {
        super.onContentReady();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            // Swaps the refresh icon for a progress layout. onPageFinished restores the icon by
            // setting the action view to null.
            MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolves the theme only while it still holds the -1 sentinel.
        if (themeIndex == -1) {
            themeIndex = MenuActionHelper.resolveThemeIndex(this);
        }

        setActivityTitle(R.string.Html76608_activity_title);
        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie settings exist only from Lollipop on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // The on-screen zoom buttons stay hidden even when zooming is enabled, so zooming is by
        // gesture only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is first offered to any app that views its MIME type. If none exists, it goes
        // to the browser, and if that also fails a toast is shown.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimeType, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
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

        String template = "";
        Intent intent = getIntent();
        if (intent != null) {
            template = intent.getStringExtra("com.mivorio.dev712412.app759186.NAVIGATION_PAGE");
        }

        if (template == null || template.equals("")) {
            if (savedInstanceState != null) {
                // Saved state is restored only when no template was passed, so the WebView history
                // survives a rotation.
                webView.restoreState(savedInstanceState);
            } else {
                String url = getString(R.string.Html76608_webview_content);
                webView.loadUrl(url);
            }
        } else {
            String url = "file:///android_asset/Html76608" + template;
            webView.loadUrl(url);
        }
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // Covers a page load that started before this menu was inflated.
        if (loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first and leaves the screen only when no history
        // is left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }

        if (webView != null) {
            // currentUrl is preferred over reload() because after a failed load the view shows
            // about:blank. A reload would reload that blank page, while currentUrl still holds the
            // failed address.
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
        // Pauses the WebView and stops cookie syncing. resumed is cleared so error dialogs stop
        // appearing.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked callback is handled here. Access is allowed only if
        // the result array is non-empty and every entry is granted, so an empty array from a
        // cancelled request denies it.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean allow = false;
            if (grantResults.length > 0) {
                allow = true;
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        continue;
                    }
                    allow = false;
                    break;
                }
            }
            // The third argument false means the decision is not retained. Both fields are cleared
            // afterwards so a later result cannot answer the same request twice.
            pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected void onResume() {
        super.onResume();
        // Resumes the WebView and restarts cookie syncing. resumed is set so error dialogs may
        // show again.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history and page so onCreate can restore it when no template extra is
        // present.
        webView.saveState(outState);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }



    private final class UrlViewClient extends WebViewClient {
        /**
         * Records the last URL that handleUrl saw or dispatched. The about:blank branch replays
         * it.
         */
        String lastUrl = "";

        /**
         * Returns true if the activity started. Any exception gives false and shows the toast,
         * unless errorId is 0. handleUrl ignores the returned value and consumes the link either
         * way.
         */
        private boolean startIntentOrToast(String action, Uri uri, int errorId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorId != 0) {
                    Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Unlike startIntentOrToast, a failure here always shows the generic no-app toast.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load. The
         * checks run in order, so app URIs and the listed schemes are dispatched before the
         * external-link and about:blank rules are reached.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App URIs are always consumed, even when opening them fails, so the WebView never
            // tries to render them.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Html76608.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_DIAL, IntentBuilder.buildUri(UriUtils.toDialUri(uri), IntentBuilder.DIAL_PHONE), R.string.dialer_not_available);
                return true;
            }

            // Example: with useExternalLinks false, "smsto:123" is launched here. With it true,
            // the same link reaches the external branch below.
            if (!useExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, IntentBuilder.buildUri(uri, IntentBuilder.DISPLAY_VIDEO), R.string.no_app_found_to_open_url);
                return true;
            }

            // Web URIs stay in the WebView by returning false. Any other URI is converted and
            // opened in the browser, and the WebView still reports it as handled.
            if (Html76608.this.useExternalLinks) {
                Uri parsed = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    parsed = IntentBuilder.toExternalUri(uri);
                    url = parsed.toString();
                    try {
                        IntentUtils.openInBrowser(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                } catch (Exception ex) {
                    // parsed is still null when the conversion itself threw, so the message then
                    // shows the original URI instead.
                    if (UriUtils.isWebUri(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (parsed != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(parsed)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                }
            }

            // This one asset URL is always left for the WebView to load.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // A blank page replays the previous navigation. Example: if lastUrl was "tel:123",
            // handleUrl dials again. Otherwise the view reloads lastUrl. This also covers the
            // empty lastUrl left by an empty URL.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri redirectUri = Uri.parse(lastUrl);
                if (redirectUri != null) {
                    String redirectScheme = redirectUri.getScheme();
                    boolean isSpecialScheme = "mivorio".equals(redirectScheme) ||
                            "tel".equals(redirectScheme) ||
                            "mailto".equals(redirectScheme) ||
                            "geo".equals(redirectScheme) ||
                            "market".equals(redirectScheme) ||
                            "vnd.youtube".equals(redirectScheme) ||
                            "sms".equals(redirectScheme) ||
                            "smsto".equals(redirectScheme);
                    if (isSpecialScheme) {
                        handleUrl(view, redirectUri);
                        return true;
                    }
                }

                view.loadUrl(lastUrl);
                return true;
            }

            // Every other URL is recorded and loaded normally inside the WebView.
            lastUrl = url;
            return false;
        }

        // Called when a URL load is requested
        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Used on API N and above. Both overloads share handleUrl, so the routing is the same
            // on every API level.
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        // Called when a URL load is requested
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An empty or null URL is consumed so nothing loads. lastUrl then becomes that value.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }

            lastUrl = url;
            return true;
        }

        private void showErrorDialog(final WebView view, final String badUrl) {
            // Only a failure of the main page, the one whose URL matches currentUrl, gets the
            // error page and dialog. Example: a failing image URL differs from currentUrl and
            // returns here.
            String errorUrl = currentUrl;
            if ((errorUrl == null || !errorUrl.equals(badUrl))) {
                return;
            }

            // Shows a blank page in place of the browser's error page. onPageStarted skips
            // about:blank, so currentUrl keeps the failed address for the Retry button.
            view.loadUrl("about:blank");
            // Skips the dialog when the activity is paused or finishing, because the dialog needs
            // a visible window.
            if (resumed && !isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Html76608.this);
                builder.setTitle("No Internet connection");
                builder.setMessage("Please check your connection and try again.");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        if (currentUrl != null) {
                            view.loadUrl(currentUrl);
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }

        // Report web resource loading error to the host application
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorDialog(view, failingUrl);
        }

        // Report web resource loading error to the host application
        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Forwards the request URL so it gets the same main-page filter as the older callback.
            showErrorDialog(view, request.getUrl().toString());
        }

        // Notify the host application that web content is loading
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Excluding about:blank keeps currentUrl pointing at the real page for refresh and
            // retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            // The spinner appears at once if the menu exists. Otherwise onCreateOptionsMenu
            // applies it later through this flag.
            loading = true;
            updateRefreshItem();
        }

        // Notify the host application that web content has finished loading
        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            // Writes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank error page stops Back from returning to it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        // Notify the host application that resources are loading
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Returns the default response, so every request proceeds over the network unchanged.
            return super.shouldInterceptRequest(view, url);
        }

        // Notify the host application to handle an SSL error while loading the page;
        // the default handling cancels the load
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }
    }

    private final class ChromeClient extends WebChromeClient {
        // Grants, refuses or requests location permission for a page's geolocation request
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both location permissions must already be granted for the page to get access
                // without any prompt.
                if (ContextCompat.checkSelfPermission(Html76608.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html76608.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback is parked before either dialog appears, because
                    // onRequestPermissionsResult or the dialog buttons answer it later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When the system advises a rationale, a dialog is shown first. OK then
                    // requests the permissions, while Cancel or dismissing the dialog denies the
                    // page.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html76608.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html76608.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html76608.this, permissions, 1);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Html76608.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    } else {
                        // No rationale is needed, so the system permission dialog opens directly.
                        ActivityCompat.requestPermissions(Html76608.this, permissions, 1);
                    }
                }
            } else {
                // With geolocation turned off, every origin is refused without asking.
                callback.invoke(origin, false, false);
            }
        }

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, final long quota,
                                                  final long estimatedDatabaseSize,
                                                  final long totalQuota,
                                                  final WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the estimated database size, whatever the current quota is.
            // For example, an estimate of 5 MB gives a quota of 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }
    }
}
