/*
 * Builds ACTION_SEND intents for text or an image and starts them either through the system
 * chooser or aimed at one package; the install check delegates to PrefUtils.
 */
package com.elvolia.launcher.data;

import android.content.Context;
import android.content.Intent;
import com.elvolia.launcher.PrefUtils;
import android.net.Uri;

public class ShareHelper {
	/**
	 * Package names of three share-target apps, for use with shareTo and isAppInstalled.
	 */
	public static final String FACEBOOK = "com.facebook.katana";
	public static final String TWITTER = "com.twitter.android";
	public static final String GOOGLE_PLUS = "com.google.android.apps.plus";

	public static boolean isAppInstalled(Context ctx, String pkg) {
		return PrefUtils.isInstalled(ctx, pkg);
	}

	public static void shareTo(Context ctx, String target, String title, String text, Uri uri) {
		Intent intent = buildIntent(title, text, uri);
		// setPackage limits the send to that package; startActivity throws
		// ActivityNotFoundException if it cannot handle it, so check isAppInstalled first.
		intent.setPackage(target);
		ctx.startActivity(intent);
	}

	public static void share(Context ctx, String title, String text, Uri uri) {
		// The title serves as both the subject extra and the chooser's heading.
		ctx.startActivity(Intent.createChooser(buildIntent(title, text, uri), title));
	}

	private static Intent buildIntent(String title, String text, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(uri == null ? "text/plain" : "image/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (uri != null) {
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		return intent;
	}
}
