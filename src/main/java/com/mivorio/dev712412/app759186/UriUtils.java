package com.mivorio.dev712412.app759186;

import android.net.Uri;

/**
 * Sorts and formats the links that the web screens' WebViews hand to shouldOverrideUrlLoading.
 */
public final class UriUtils {

    /** Scheme of the app's own links, opened inside the app by IntentUtils.openAppUri. */
    public static final String APP_SCHEME = "mivorio";

    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UriUtils() {
    }

    /** True for an app link such as mivorio://Html76538/page2.html. */
    public static boolean isAppUri(Uri uri) {
        return uri != null && APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /**
     * True for a link the WebView shows itself (bundled pages, inline data and scripts) rather
     * than one that would go to the browser.
     */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri == null ? null : uri.getScheme();
        return scheme != null && ("file".equalsIgnoreCase(scheme)
                || "about".equalsIgnoreCase(scheme)
                || "data".equalsIgnoreCase(scheme)
                || "javascript".equalsIgnoreCase(scheme));
    }

    /** The link as the user would write it: percent escapes decoded. */
    public static String toDisplayString(Uri uri) {
        return uri == null ? "" : Uri.decode(uri.toString());
    }

    /** A display string with the bundled-page prefix left off, e.g. Html76538/index.html. */
    public static String formatUrl(String displayUrl) {
        if (displayUrl != null && displayUrl.startsWith(ASSET_PREFIX)) {
            return displayUrl.substring(ASSET_PREFIX.length());
        }
        return displayUrl;
    }

    /** The number of a tel: link, e.g. "+1 555 0100" for tel:+1%20555%200100. */
    public static String getPhoneNumber(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        return number == null ? "" : number.trim();
    }

    /** A tel: Uri holding only the number of the link, without parameters. */
    public static Uri toDialUri(Uri uri) {
        String number = getPhoneNumber(uri);
        int params = number.indexOf(';');
        if (params >= 0) {
            number = number.substring(0, params);
        }
        return Uri.fromParts("tel", number, null);
    }
}
