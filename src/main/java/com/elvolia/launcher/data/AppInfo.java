/*
 * Holds one home-screen item's data and static helpers. launchApp starts a package's launch
 * activity. The get/save pairs keep one market item's package, activity, download URL and update
 * time in prefs under fixed "market_" keys.
 */
package com.elvolia.launcher.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.elvolia.launcher.PrefUtils;

public class AppInfo {
	/**
	 * These are the values of the type field, which defaults to TYPE_APP; BaseWidget gives
	 * TYPE_THEME items their own badge key.
	 */
	public static final int TYPE_APP = 0;
	public static final int TYPE_THEME = 1;
	public static final int TYPE_SETTING = 2;
	public static final int TYPE_MARKET = 3;
	public static final int TYPE_PLAYSTORE = 4;
	public static final int TYPE_WEATHER = 5;
	/**
	 * Badge-count key used for TYPE_THEME items instead of their package name (see
	 * BaseWidget.badgeKey).
	 */
	public static String NOTIFICATION_PACKAGE = "com.elvolia.launcher.theme";

	public String title;
	public Bitmap icon;
	public String packageName, activityName;
	public ComponentName componentName;
	/**
	 * Grid position fields start at -1.
	 */
	public int screen = -1, cellX = -1, cellY = -1;
	public boolean isDock;
	public String trackingName, downloadUrl, iconUrl, updateTime;
	public int type = TYPE_APP;

	public static void launchApp(Context ctx, String pkg) {
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
		// getLaunchIntentForPackage returns null when the package has no launcher activity or is
		// not installed; the call then does nothing.
		if (intent != null) {
			// NEW_TASK lets ctx be a non-activity context, such as the application.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		}
	}

	public static String getSavedPackage(Context ctx) {
		return PrefUtils.getString(ctx, "market_package", null);
	}

	public static String getSavedActivity(Context ctx) {
		return PrefUtils.getString(ctx, "market_activity", null);
	}

	public static String getSavedUrl(Context ctx) {
		return PrefUtils.getString(ctx, "market_url", null);
	}

	public static String getSavedUpdateTime(Context ctx) {
		return PrefUtils.getString(ctx, "market_update_time", null);
	}

	public static void savePackage(Context ctx, String pkg) {
		PrefUtils.putString(ctx, "market_package", pkg);
	}

	public static void saveActivity(Context ctx, String activity) {
		PrefUtils.putString(ctx, "market_activity", activity);
	}

	public static void saveUrl(Context ctx, String url) {
		PrefUtils.putString(ctx, "market_url", url);
	}

	/**
	 * Writes five prefs keys, including market_title, which has no getter here.
	 */
	public static void saveItem(Context ctx, AppInfo item) {
		PrefUtils.putString(ctx, "market_title", item.title);
		savePackage(ctx, item.packageName);
		saveActivity(ctx, item.activityName);
		saveUrl(ctx, item.downloadUrl);
		PrefUtils.putString(ctx, "market_update_time", item.updateTime);
	}
}
