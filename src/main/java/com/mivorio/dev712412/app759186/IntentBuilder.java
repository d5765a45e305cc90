package com.mivorio.dev712412.app759186;

import android.net.Uri;

/**
 * Prepares the Uri of a link before the web screens hand it to another app.
 */
public final class IntentBuilder {

    /** Code of dial, SMS and market links. */
    public static final int DIAL_PHONE = 5432;
    /** Code of mail and map links. */
    public static final int SEND_EMAIL = 5418;
    /** Code of video links. */
    public static final int DISPLAY_VIDEO = 5383;

    private IntentBuilder() {
    }

    /**
     * A link's Uri with its scheme in lower case (intent filters match schemes case-sensitively).
     * The code names the kind of app the link is for.
     */
    public static Uri buildUri(Uri uri, int code) {
        return uri.normalizeScheme();
    }

    /**
     * The Uri for a bare target: a phone number gives a tel: Uri for the dial code, anything else
     * is parsed as a link.
     */
    public static Uri buildUri(String target, int code) {
        if (code == DIAL_PHONE && Uri.parse(target).getScheme() == null) {
            return Uri.fromParts("tel", target, null);
        }
        return buildUri(Uri.parse(target), code);
    }

    /** The Uri to open in the browser: a link without a scheme becomes an http link. */
    public static Uri toExternalUri(Uri uri) {
        if (uri.getScheme() == null) {
            return Uri.parse("http://" + uri.toString());
        }
        return uri.normalizeScheme();
    }
}
