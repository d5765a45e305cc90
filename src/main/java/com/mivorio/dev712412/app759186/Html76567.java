/*
 * Hosts a WebView screen that opens a bundled asset page named by an intent extra, a restored
 * session, or a default URL from resources, and places a content ad below it. onCreate configures
 * the WebView once, then two inner clients drive it. The WebViewClient sends each navigation
 * through handleUrl, which passes non-web schemes to other apps through intents and lets ordinary
 * URLs load in place. The WebChromeClient answers database-quota and geolocation prompts. Shared
 * fields tie them together: loading and refreshItem drive the refresh spinner, lastPageUrl feeds
 * refresh and retry, and geoCallback/geoOrigin hold a geolocation answer until
 * onRequestPermissionsResult supplies it.
 */
package com.mivorio.dev712412.app759186;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html76567 extends MivorioActivity
{
    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches to find
     * the pending geolocation prompt.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };
    /**
     * Static, so one gate serves every instance of this screen; shouldShowAds asks it with the key
     * "none".
     */
    private static MivorioActivity.AdGate adGate = new MivorioActivity.AdGate();

    WebView webView;
    MenuItem refreshItem;

    /**
     * URL of the last page load that started, other than about:blank. Refresh and the retry dialog
     * reload it, and showRetryDialog compares failing URLs against it.
     */
    private String lastPageUrl;
    int pendingState = -1;
    /**
     * True between onResume and onPause; the retry dialog is shown only while it is true, so no
     * dialog opens on a paused screen.
     */
    private boolean resumed;
    private int pageIndex = -1;
    /**
     * While false, sms and smsto links take their own intent branch in handleUrl, and the branch
     * for other unmatched schemes is skipped.
     */
    private boolean handleUnknownSchemes = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
     * built during a load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * While false, WebView geolocation is not switched on and every page prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Pending geolocation answer, stored while a rationale dialog or permission request is open
     * and cleared once onRequestPermissionsResult invokes it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Calls a public no-argument WebView method by name through reflection, so a method missing on
     * the running platform simply does nothing. A null webView and any lookup or invocation
     * failure are ignored.
     */
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null)
        {
            try
            {
                // getMethod sees only public methods, including inherited ones, so the name must
                // match a public WebView method exactly.
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
                // NOP
            }
            catch (IllegalAccessException e)
            {
                // NOP
            }
            catch (InvocationTargetException e)
            {
                // NOP
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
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
        return getString(R.string.Html76567_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adGate.isEnabled(this, "none");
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
        // After the base refresh, the content-placement ad is reloaded into the same layout that
        // onCreate fills.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Replaces the refresh item with a progress view. This does nothing before the menu exists;
     * onCreateOptionsMenu catches up through the loading flag.
     */
    protected final void showLoadingState()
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

        setActivityTitle(R.string.Html76567_activity_title);

        // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());
        // PageChromeClient checks the same flag before it grants a geolocation prompt.
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for a package "a.b" it becomes
        // "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // The mixed-content and third-party-cookie APIs exist only from API 21, so older devices
        // keep their defaults.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // ECLAIR_MR1 is API 7, so plugins are switched on from API 8 upward.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works but the on-screen buttons stay hidden (next
        // line), and pages use a wide viewport zoomed out to fit.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go first to an app that handles the URL and its MIME type, then to a browser,
        // and a toast shows if neither can be found.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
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

        // getStringExtra can return null, so the check below handles both a missing extra and an
        // empty one.
        String targetPage = "";
        Intent intent = getIntent();

        if (intent != null)
        {
            targetPage = intent.getStringExtra("com.mivorio.dev712412.app759186.NAVIGATION_PAGE");
        }

        if (targetPage != null && !targetPage.equals(""))
        {
            String path = "file:///android_asset/Html76567";
            String url = path + targetPage;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
        {
            // Restores the history saved by onSaveInstanceState, used only when no page was
            // requested.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Html76567_webview_content));
        }

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so the page callbacks can switch the spinner on and off.
        refreshItem = menu.findItem(R.id.refresh);

        // A page load can already be under way before the menu is inflated.
        if (loading)
        {
            showLoadingState();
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
        // The back key walks WebView history first; only when there is nothing to go back to does
        // default key handling run.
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
        if (item.getItemId() == R.id.refresh)
        {
            if (webView != null)
            {
                // Reloads lastPageUrl instead of the current page, so after an error has swapped
                // in about:blank, refresh goes back to the failed page instead of reloading the
                // blank one.
                if (lastPageUrl != null)
                {
                    webView.loadUrl(lastPageUrl);
                }
                else
                {
                    webView.reload();
                }

            }
            // The refresh item is consumed even when there is no WebView.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only a code-1 result with a prompt still pending is handled here; any other result goes
        // to the base class.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null)
        {
            boolean granted = true;

            // An empty result, as from an interrupted request, counts as denial. For [GRANTED,
            // DENIED] the loop stops at the second entry and grants nothing.
            if (grantResults.length > 0)
            {
                for (int i : grantResults)
                {
                    if (i != PackageManager.PERMISSION_GRANTED)
                    {
                        granted = false;
                        break;
                    }
                }
            }
            else
            {
                granted = false;
            }

            // The final false means the decision is not retained, so the origin is asked again on
            // its next request.
            geoCallback.invoke(geoOrigin, granted, false);
            // Cleared so a later code-1 result cannot invoke a stale callback for an old origin.
            geoCallback = null;
            geoOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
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
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // WebView history goes into the same bundle that onCreate restores from when no page extra
        // is given.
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

    private final class PageChromeClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated need; an estimated 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // With geolocation off, the else branch denies at once. Otherwise both location
            // permissions are checked, and the answer is given now or after a permission request.
            if (geolocationEnabled)
            {
                int finePermission = ContextCompat.checkSelfPermission(Html76567.this, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarsePermission = ContextCompat.checkSelfPermission(Html76567.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                // Both fine and coarse location must be held to grant at once.
                if (finePermission == PackageManager.PERMISSION_GRANTED && coarsePermission == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // Stored before asking, because the answer arrives later through the dialog
                    // buttons or onRequestPermissionsResult.
                    geoCallback = callback;
                    geoOrigin = origin;

                    boolean fineRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html76567.this, Manifest.permission.ACCESS_FINE_LOCATION);
                    boolean coarseRationale = ActivityCompat.shouldShowRequestPermissionRationale(Html76567.this, Manifest.permission.ACCESS_COARSE_LOCATION);

                    // A rationale dialog is shown when the system asks for one on either
                    // permission. OK goes on to the request; Cancel or dismissing the dialog
                    // denies.
                    if (fineRationale || coarseRationale)
                    {
                        String locReq = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Html76567.this, locationPermissions, 1);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    }
                                }

                            }
                        };

                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Html76567.this)
                            .setMessage(locReq)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(onCancelListener)
                            .create().show();
                    }
                    else
                    {
                        // No rationale needed, so the system permission request is made directly
                        // with the same code 1.
                        ActivityCompat.requestPermissions(Html76567.this, locationPermissions, 1);
                    }
                }
            }
            else
            {
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class PageWebViewClient extends WebViewClient
    {
        /**
         * The URL handleUrl last routed, including ones passed to other apps. A later about:blank
         * navigation uses it to relaunch or reload.
         */
        String currentUrl = "";

        private void showRetryDialog(final WebView view, String url)
        {
            // The dialog path runs only when the failing URL is the page whose load started last,
            // so failures of other URLs are ignored here.
            boolean cancelled = (lastPageUrl != null && lastPageUrl.equals(url));

            if (cancelled)
            {
                // Swaps the error page for a blank one. onPageStarted does not record blank pages,
                // so lastPageUrl still holds the failed URL for Retry.
                view.loadUrl("about:blank");

                // Skipped while the activity is paused or finishing, so no dialog is attached to a
                // screen that is going away.
                if (resumed && !isFinishing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html76567.this);

                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int id)
                        {
                            if (lastPageUrl != null)
                            {
                                view.loadUrl(lastPageUrl);
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        }

        /**
         * Records the URI in currentUrl before launching, so a later about:blank can relaunch it.
         * On any failure it shows a toast and returns false.
         */
        private boolean launchIntentForUri(Uri uri, String scheme)
        {
            currentUrl = uri.toString();

            try
            {
                Intent intent = IntentUtils.createIntent(uri, scheme);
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
         * Returns true when the navigation is consumed here and false to let the WebView load it.
         * The branches are checked in order: app URIs, named schemes, unknown schemes (only with
         * the flag), then the asset URL, about:blank, and everything else.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isAppUri(uri))
            {
                boolean launched = IntentUtils.openAppUri(Html76567.this, uri);

                if (!launched)
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                currentUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // Opens the dialer with the number through ACTION_DIAL, which shows the number
                // without placing the call.
                final Uri dialerSchemeToUse = IntentBuilder.buildUri(UriUtils.toDialUri(uri), IntentBuilder.DIAL_PHONE);
                launchIntent(Intent.ACTION_DIAL, dialerSchemeToUse, R.string.dialer_not_available);
                return true;
            }
            else if (!handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                launchIntentForUri(IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE), scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                Uri emailSchemeToUse = IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL);
                launchIntent(Intent.ACTION_VIEW, emailSchemeToUse, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                Uri mapSchemeToUse = IntentBuilder.buildUri(uri, IntentBuilder.SEND_EMAIL);
                launchIntent(Intent.ACTION_VIEW, mapSchemeToUse, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                Uri marketSchemeToUse = IntentBuilder.buildUri(uri, IntentBuilder.DIAL_PHONE);
                launchIntent(Intent.ACTION_VIEW, marketSchemeToUse, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                Uri marketSchemeToUse = IntentBuilder.buildUri(uri, IntentBuilder.DISPLAY_VIDEO);
                launchIntent(Intent.ACTION_VIEW, marketSchemeToUse, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (handleUnknownSchemes)
            {
                // Declared outside the try so the catch can report which converted URI failed.
                Uri uriToOpen = null;

                try
                {
                    // Web URIs still load inside the WebView in this mode.
                    if (UriUtils.isWebUri(uri))
                    {
                        currentUrl = url;
                        return false;
                    }
                    else
                    {
                        // A non-web URI is converted and handed to a browser. If no browser is
                        // found, only a toast shows, and the navigation is still consumed.
                        uriToOpen = IntentBuilder.toExternalUri(uri);
                        String intentString = uriToOpen.toString();
                        currentUrl = intentString;

                        try
                        {
                            IntentUtils.openInBrowser(view.getContext(), intentString);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    }
                }
                catch (Exception e)
                {
                    // Every failure path shows a toast and consumes the navigation, naming the
                    // converted URI when one was built.
                    if (UriUtils.isWebUri(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (uriToOpen != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uriToOpen)), Toast.LENGTH_SHORT).show();
                        currentUrl = uriToOpen.toString();
                        return true;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    currentUrl = url;
                    return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(url))
            {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url))
            {
                // A blank navigation replays currentUrl. A launchable scheme such as "tel:123" is
                // routed through handleUrl again and reopens the dialer; a web URL is loaded in
                // the WebView.
                Uri originalUri = Uri.parse(currentUrl);
                boolean launchableUrl = false;

                if (originalUri != null)
                {
                    String originalScheme = originalUri.getScheme();
                    launchableUrl = "mivorio".equals(originalScheme) || "tel".equals(originalScheme) || "mailto".equals(originalScheme) || "geo".equals(originalScheme) ||
                        "market".equals(originalScheme) || "vnd.youtube".equals(originalScheme) || "sms".equals(originalScheme) || "smsto".equals(originalScheme);
                }

                if (launchableUrl)
                {
                    handleUrl(view, originalUri);
                }
                else
                {
                    view.loadUrl(currentUrl);
                }

                return true;
            }
            else
            {
                // Any other URL is recorded and left for the WebView to load.
                currentUrl = url;
                return false;
            }
        }

        /**
         * Like launchIntentForUri, but the caller chooses the action and the error message; an
         * errorMsgId of 0 suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int errorMsgId)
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
                if (errorMsgId != 0)
                {
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            // Clears the spinner, writes cookies to storage, and clears history on blank pages.
            loading = false;

            if (refreshItem != null)
            {
                MenuItemCompat.setActionView(refreshItem, null);
            }

            CookieSyncManager.getInstance().sync();

            // After an error swaps in about:blank, clearing history keeps the back key from
            // stepping into the page that failed.
            if (url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon)
        {
            // Blank pages are excluded so refresh and retry keep the real page to reload.
            if (!url.equals("about:blank"))
            {
                lastPageUrl = url;
            }

            // Sets loading before showing the spinner, so a menu created later in the load also
            // shows it.
            loading = true;
            showLoadingState();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Callback used before API 23; its newer overload below does the same through
            // showRetryDialog.
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            int errorCode = error.getErrorCode();
            String url = request.getUrl().toString();
            showRetryDialog(view, url);
        }

        @Override
        public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public final android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * API 24 and later deliver a WebResourceRequest; both overloads end in handleUrl.
         */
        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is not parsed; it is recorded in currentUrl and the load is
            // cancelled by returning true.
            if (url == null || url.equals(""))
            {
                // Nothing to load
            }
            else
            {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            }

            currentUrl = url;
            return true;
        }
    }
}
