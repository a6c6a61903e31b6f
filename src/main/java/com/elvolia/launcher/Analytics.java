/*
 * Writes every event as one Android info log line of the form "category: action". It also builds
 * store download links that carry a referrer naming this app and the promoted package.
 */
package com.elvolia.launcher;

import android.net.Uri;
import android.util.Log;

/** Events go to the log: there is no analytics service here. */
public class Analytics {

	public static final String CATEGORY_WIDGET = "Widget";
	public static final String CATEGORY_PROMOTION = "Promotion";
	public static final String EVENT_START = "Start";
	public static final String THEME_APPLY = "ThemeApply";
	public static final String THEME_DETAIL = "ThemeDetail";
	public static final String THEME_DOWNLOAD = "ThemeDownload";

	public static void logEvent(String category, String action) {
		Log.i("Analytics", category + ": " + action);
	}

	public static void logAppLaunch(String pkg) {
		logEvent("AppLaunch", pkg);
	}

	public static String buildDownloadUrl(String url, String pkg) {
		String referrer = "utm_source=" + LaucherApplication.getInstance().getPackageName() + "&utm_campaign=" + pkg;
		// Joins with & if the URL already has a query, otherwise with ?. For example, "u?x=1" with
		// pkg "p" gives "u?x=1&referrer=" followed by the encoded "utm_source=<our
		// package>&utm_campaign=p".
		return url + (url.contains("?") ? "&" : "?") + "referrer=" + Uri.encode(referrer);
	}
}
