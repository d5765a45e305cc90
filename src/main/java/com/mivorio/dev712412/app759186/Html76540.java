/*
 * Hosts one WebView that shows bundled HTML asset pages or a configured start URL, and loads ads
 * into a content layout. onCreate sets up the WebView settings, download handling and the two
 * client classes, then picks the first page from an intent extra, then saved state, then a string
 * resource. PageViewClient tracks the page in currentUrl and lastUrl, toggles the refresh menu
 * spinner through the shared loading flag, routes non-web schemes to other apps, and replaces an
 * unreachable page with about:blank plus a retry dialog. ChromeClient answers geolocation prompts,
 * holding the WebView callback in geoCallback and geoOrigin until onRequestPermissionsResult
 * delivers the user's answer under request code 1.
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
import android.support.annotation.NonNull;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html76540 extends MivorioActivity
{
    /**
     * Both are requested together under code 1, and onRequestPermissionsResult allows geolocation
     * only if every entry comes back granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Static, so every instance of this activity shares it; shouldShowAds asks it with the key
     * "none".
     */
    private static MivorioActivity.AdGate appHelper = new MivorioActivity.AdGate();

    WebView webView;
    MenuItem refreshItem;
    int state = -1;
    private int pageIndex = -1;
    /**
     * When false, sms and smsto links go to a messaging app and the external-mode branch of
     * handleUrlOverride is skipped; when true, non-web links are converted and opened in a
     * browser.
     */
    private boolean useExternalHandler = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so that
     * a menu created mid-load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether ChromeClient ever allows
     * a location prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four zoom and viewport settings together in onCreate; the on-screen zoom buttons stay
     * hidden either way.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending WebView geolocation answer, held from the permission request until
     * onRequestPermissionsResult invokes it and clears it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is true,
     * so no dialog is built while the activity is in the background.
     */
    private boolean resumed;
    /**
     * Last non-blank URL that began loading, used by the refresh item, handleLoadError and its
     * Retry button. about:blank never overwrites it, so after an error page it still names the
     * page that failed.
     */
    private String currentUrl;

    /**
     * Calls a public no-argument WebView method by name through reflection, so a lifecycle call
     * runs only if the runtime WebView has that method. A missing method, an access failure or an
     * exception thrown inside the call is swallowed. Does nothing while webView is null.
     */
    private void invokeWebViewMethod(final String name)
    {
        if (webView != null)
        {
            try
            {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
                // Ignore
            }
            catch (IllegalAccessException e)
            {
                // Ignore
            }
            catch (InvocationTargetException e)
            {
                // Ignore
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The class list comes from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "HTML Archive";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Html76540_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // Ads show only when the shared gate enables them for this activity under the key "none".
        return appHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void refreshAds()
    {
        // The base class refresh runs first, then the content ad slot is reloaded with the same
        // call onCreate makes.
        super.refreshAds();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Replaces the refresh item's icon with the progress layout; onPageFinished removes it again.
     * Nothing happens until onCreateOptionsMenu has stored the item.
     */
    protected final void updateRefreshIcon()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.webview_refresh_progress);
        }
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
        setActivityTitle(R.string.Html76540_activity_title);

        // The cookie sync manager must exist before onResume and onPause call getInstance on it
        // and before onPageFinished syncs.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // Geolocation stays off in the settings unless the flag is set, and ChromeClient refuses
        // prompts anyway when it is false.
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Setup the local cache
        webView.getSettings().setDatabaseEnabled(true);
        // Databases go under the app's private data directory, built from the package name as
        // "/data/data/" + package + "/databases/".
        String databasePath = "/data/data/" +
                getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        // Enable local storage
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and the third-party cookie setting are applied only from Lollipop on;
        // older versions keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin support is turned on for every version after Eclair MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works and pages open zoomed out to fit a wide
        // viewport; with false, all four settings are off.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app. A VIEW intent with the URL and MIME type is tried
        // first, then a browser if no app takes that type, and a toast appears if neither can open
        // it.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public final void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    try
                    {
                        IntentUtils.openInBrowser(webView.getContext(), url);
                    }
                    catch (ActivityNotFoundException e2)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        String action = "";
        Intent lastIntent = getIntent();
        if (lastIntent != null)
        {
            // getStringExtra gives null when the extra is absent, which is why the next test
            // checks null as well as empty.
            action = lastIntent.getStringExtra("com.mivorio.dev712412.app759186.NAVIGATION_PAGE");
        }
        if (action != null && !action.equals(""))
        {
            String path = "file:///android_asset/Html76540" + action;
            webView.loadUrl(path);
        }
        else if (savedInstanceState != null)
        {
            // Restoring happens only when no explicit page was requested, so an intent extra takes
            // precedence over saved history.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            String content = getString(R.string.Html76540_webview_content);
            webView.loadUrl(content);
        }
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is stored so that the WebView clients can swap the spinner in and out. If a
        // load began before the menu existed, the spinner is applied here.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
        {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // Back walks the WebView history first; only when there is no earlier page does the
        // activity handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    // Refresh reloads currentUrl rather than calling reload. After a failed load
                    // the view shows about:blank, and reload would only reload that blank page.
                    if (currentUrl != null)
                    {
                        webView.loadUrl(currentUrl);
                    }
                    else
                    {
                        webView.reload();
                    }
                }
                // The item counts as consumed even when webView is null.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing; resumed = false
        // suppresses error dialogs until onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            @NonNull final String[] permissions,
            @NonNull final int[] grantResults)
    {
        // This only handles request code 1 while a geolocation callback is pending; any other
        // result goes to the superclass.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // A denial of either permission, or an empty result array, answers false. The third
        // argument false means the WebView does not remember the answer, so the page can ask
        // again. The pending fields are then cleared so a later result cannot reuse them.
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
        this.geoCallback.invoke(this.geoOrigin, allowed, false);
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the back/forward history into the bundle that onCreate restores when no page extra
        // is given.
        webView.saveState(savedInstanceState);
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

    /**
     * Grows the web database quota and mediates geolocation prompts against the runtime location
     * permissions.
     */
    private final class ChromeClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier,
                final long currentQuota, final long estimatedSize, final long totalUsedQuota,
                final android.webkit.WebStorage.QuotaUpdater quotaUpdater)
        {
            // Always grants twice the estimated size, so an estimate of 5 MB becomes a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin,
                final GeolocationPermissions.Callback callback)
        {
            // When geolocation is enabled and both permissions are already held, the origin is
            // allowed at once and nothing is stored.
            if (geolocationEnabled)
            {
                if (ContextCompat.checkSelfPermission(Html76540.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html76540.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                    return;
                }

                // Request permissions from the user
                geoCallback = callback;
                // Stored before any dialog or request so that the dialog buttons and
                // onRequestPermissionsResult answer this same prompt. A newer prompt overwrites
                // one that was never answered.
                geoOrigin = origin;

                // If the system asks for a rationale for either permission, an OK/Cancel dialog
                // comes first. OK requests both permissions under code 1, while Cancel or
                // dismissing the dialog denies the origin directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html76540.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html76540.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    String rationale = getString(R.string.location_permission_request);

                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html76540.this,
                                            locationPermissions, 1);
                                    break;
                            }
                        }
                    };

                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(final DialogInterface dialog)
                        {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    new AlertDialog.Builder(Html76540.this)
                            .setMessage(rationale)
                            .setPositiveButton(android.R.string.ok, onClickListener)
                            .setNegativeButton(android.R.string.cancel, onClickListener)
                            .setOnCancelListener(onCancelListener)
                            .create().show();
                }
                else
                {
                    // Request the permissions
                    ActivityCompat.requestPermissions(Html76540.this, locationPermissions, 1);
                }
            }
            else
            {
                // With geolocation disabled, every origin is refused, and the refusal is not
                // remembered.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * The lastUrl field records the last link this client dispatched or chose, and the about:blank
     * branch of handleUrlOverride replays it.
     */
    private final class PageViewClient extends WebViewClient
    {
        /**
         * Starts empty. Every branch of handleUrlOverride that settles on a target updates it, and
         * the intent helpers set it to the URI they launch.
         */
        String lastUrl = "";

        @Override
        public final void onLoadResource(WebView view, String url)
        {
            // No needed for this webview
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            // Clears the loading state and the spinner, then flushes cookies to storage.
            loading = false;
            if (refreshItem != null)
            {
                MenuItemCompat.setActionView(refreshItem, null);
            }
            CookieSyncManager.getInstance().sync();
            // On the blank page left by handleLoadError, the history is cleared, dropping that
            // page and everything before it from back navigation.
            if (url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(final WebView webView, final String url, final Bitmap favicon)
        {
            // about:blank is skipped so that a failed page's URL survives in currentUrl for
            // refresh and Retry.
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }
            loading = true;
            updateRefreshIcon();
        }

        @Override
        public final void onReceivedError(final WebView webView, final int errorCode,
                final String description, final String failingUrl)
        {
            // Both onReceivedError overloads funnel into handleLoadError with the failing URL.
            handleLoadError(webView, failingUrl);
        }
        
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(final WebView webView,
                @NonNull final WebResourceRequest webResourceRequest,
                @NonNull final WebResourceError webResourceError)
        {
            final int errorCode = webResourceError.getErrorCode();
            // Only the request URL is used, and handleLoadError compares it with currentUrl. A
            // failed sub-resource such as an image therefore does not trigger the error page; only
            // a failure of the main page does.
            handleLoadError(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public final void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error)
        {
            // Certificate errors are never bypassed; the default handling cancels the load
            super.onReceivedSslError(webView, handler, error);
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(final WebView view,
                final String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(
                final WebView view, @NonNull final WebResourceRequest request)
        {
            // This newer overload and the string overload share handleUrlOverride.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url)
        {
            // A null or empty URL is swallowed (true means the WebView does not load it) before
            // Uri.parse, which would throw on null.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            return handleUrlOverride(view, Uri.parse(url));
        }

        /**
         * Only a failure of the page in currentUrl counts. The view is blanked, and if the
         * activity is resumed and not finishing, a dialog offers Retry, which reloads currentUrl,
         * or Cancel.
         */
        private void handleLoadError(final WebView view, final String unreachableUrl)
        {
            if (currentUrl != null && currentUrl.equals(unreachableUrl))
            {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing())
                {
                    final String retryMessage = "Please check your connection and try again.";
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Html76540.this);
                    dialogBuilder.setTitle("No Internet connection");
                    dialogBuilder.setMessage(retryMessage);
                    dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            if (currentUrl != null)
                            {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                }
            }
        }

        /**
         * Returns true when the link was handled here and the WebView must not load it, or false
         * to let the WebView load it. Checks run in order: app URIs, tel, sms/smsto outside
         * external mode, mailto, geo, market, vnd.youtube, then either external mode or the
         * special file and about:blank URLs. Any other URL loads normally and is remembered in
         * lastUrl.
         */
        private boolean handleUrlOverride(final WebView view, @NonNull final Uri uri)
        {
            // Get the scheme and convert the url so we can inspect the details
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // Check for supported intents
            if (UriUtils.isAppUri(uri))
            {
                // If the app URI cannot be opened, a toast names it; either way the WebView does
                // not load it.
                if (!IntentUtils.openAppUri(Html76540.this, uri))
                {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            // Check for the scheme types we can handle
            if ("tel".equals(scheme))
            {
                // tel links are converted for the dialer and sent as ACTION_DIAL, so the number is
                // shown, not called.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentBuilder.buildUri(
                        UriUtils.toDialUri(uri), IntentBuilder.DIAL_PHONE), R.string.dialer_not_available);
                return true;
            }

            // In normal mode, sms and smsto go to a messaging app through openExternalIntent; in
            // external mode they fall through to the conversion below.
            if (!useExternalHandler)
            {
                if ("sms".equals(scheme) || "smsto".equals(scheme))
                {
                    openExternalIntent(IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE),
                            scheme);
                    return true;
                }
            }

            // Each remaining special scheme returns true even when no app is found;
            // startIntentWithFallback shows the given toast in that case.
            if ("mailto".equals(scheme))
            {
                startIntentWithFallback(Intent.ACTION_VIEW,
                        IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL),
                        R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme))
            {
                startIntentWithFallback(Intent.ACTION_VIEW,
                        IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme))
            {
                startIntentWithFallback(Intent.ACTION_VIEW,
                        IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme))
            {
                startIntentWithFallback(Intent.ACTION_VIEW,
                        IntentBuilder.buildUri(uri, IntentBuilder.DISPLAY_VIDEO),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // In external mode, links are converted and opened outside the web view
            if (useExternalHandler)
            {
                // These are declared outside the try so that the catch can tell whether conversion
                // succeeded before the failure.
                Uri newUri = null;
                String newUrl = null;
                try
                {
                    // Internal links stay in the web view
                    if (UriUtils.isWebUri(uri))
                    {
                        lastUrl = url;
                        return false;
                    }

                    // A missing browser is caught right here and reported with a toast, so the
                    // link still counts as handled. Any other exception from conversion or opening
                    // reaches the outer catch.
                    newUri = IntentBuilder.toExternalUri(uri);
                    newUrl = newUri.toString();
                    try
                    {
                        IntentUtils.openInBrowser(view.getContext(), newUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = newUrl;
                    return true;
                }
                catch (Exception e)
                {
                    // The catch always returns true and picks the URI for its toast: the original
                    // URI if it is a web URI, otherwise the converted one if conversion got that
                    // far, otherwise the original.
                    if (UriUtils.isWebUri(uri))
                    {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.formatUrl(UriUtils.toDisplayString(uri))),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                    else
                    {
                        if (newUri != null)
                        {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url,
                                            UriUtils.toDisplayString(newUri)),
                                    Toast.LENGTH_SHORT).show();
                            lastUrl = newUrl;
                            return true;
                        }

                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                        return true;
                    }
                }
            }
            else if ("file:///android_asset/webkit/".equals(url))
            {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url))
            {
                // A navigation to about:blank replays lastUrl instead. Listed special schemes go
                // back through handleUrlOverride and others are loaded directly, so lastUrl
                // "tel:123" reopens the dialer while an https URL reloads in the view.
                Uri lastUri = Uri.parse(lastUrl);
                boolean hasSpecialScheme = false;
                if (lastUri != null)
                {
                    String lastScheme = lastUri.getScheme();
                    if (lastScheme != null)
                    {
                        switch (lastScheme)
                        {
                            case "mivorio":
                            case "geo":
                            case "mailto":
                            case "market":
                            case "sms":
                            case "smsto":
                            case "tel":
                            case "vnd.youtube":
                                hasSpecialScheme = true;
                        }
                    }
                }

                // The recursive call's result is ignored, because about:blank itself is always
                // swallowed here.
                if (hasSpecialScheme)
                {
                    // The last URL had a special scheme, so handle it again.
                    handleUrlOverride(view, lastUri);
                }
                else
                {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            lastUrl = url;
            return false;
        }

        /**
         * lastUrl is set before the launch is tried, so a later about:blank navigation can replay
         * it even if launching fails. Any exception shows the toast, unless the resource id is 0,
         * and returns false; the callers above ignore the result.
         */
        private boolean startIntentWithFallback(final String inAction,
                final Uri inUri, final int fallbackToastMessage)
        {
            lastUrl = inUri.toString();

            try
            {
                Intent intent = new Intent(inAction, inUri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (fallbackToastMessage != 0)
                {
                    Toast.makeText(getApplicationContext(), fallbackToastMessage,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Follows the same pattern as startIntentWithFallback, but builds the intent from the URI
         * and scheme and always uses the generic no-app toast.
         */
        private boolean openExternalIntent(@NonNull final Uri uri, final String scheme)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }
    }
}
