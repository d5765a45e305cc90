package com.mivorio.dev712412.app759186;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents for sharing and for links that leave the app.
 */
public final class IntentUtils {
	private IntentUtils() {
	}

	/** @return a chooser that shares a line about the app */
	public static Intent createShareIntent(Activity activity) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text, activity.getString(R.string.app_name)));
		return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
	}

	/** Extra naming the page, relative to a web screen's asset folder, that the screen opens. */
	public static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev712412.app759186.NAVIGATION_PAGE";

	/**
	 * Opens an app link mivorio://SCREEN/PAGE: starts the screen class SCREEN of this package,
	 * handing it /PAGE as the page to show. False when there is no such screen.
	 */
	public static boolean openAppUri(Activity activity, Uri uri) {
		String screen = uri.getAuthority();
		if (screen == null || screen.isEmpty()) {
			return false;
		}
		Intent intent = new Intent();
		intent.setClassName(activity, activity.getPackageName() + "." + screen);
		String page = uri.getPath();
		if (page != null && !page.isEmpty() && !page.equals("/")) {
			intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
		}
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			return false;
		}
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** Opens the URL in a browser; throws ActivityNotFoundException when there is none. */
	public static void openInBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** The intent for a messaging link: smsto: starts a message, sms: shows it. */
	public static Intent createIntent(Uri uri, String scheme) {
		String action = "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
		return new Intent(action, uri);
	}
}
