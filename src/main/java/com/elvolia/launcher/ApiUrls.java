/*
 * Builds every server endpoint by appending a fixed path, and sometimes query parameters, to one
 * shared base address. The base starts as a local default, and init replaces it with the
 * server_url string resource. Each getter reads the base when it is called, so URLs built before
 * init point at the default.
 */
package com.elvolia.launcher;

import android.content.Context;
import android.net.Uri;

import com.elvolia.launcher.iphonex.R;

public class ApiUrls {

	public static final String CHANNEL = "default";
	public static final String HOME_COUNTRY = "US";
	public static final String MARKET_PACKAGE = "com.android.vending";
	public static final String defaultAdSource = "Admob";

	/**
	 * Replaced by init. Until then, every URL built here starts with this local address.
	 */
	private static String base = "http://localhost:8086";

	public static void init(Context ctx) {
		base = ctx.getString(R.string.server_url);
	}

	public static String getThemeListUrl() {
		return base + "/theme/list";
	}

	public static String getThemeStatUrl() {
		return base + "/theme/stat";
	}

	public static String getThemeCheckUrl() {
		return base + "/theme/check";
	}

	public static String getWallpaperUrl() {
		return base + "/wallpaper/category";
	}

	public static String getWallpaperListUrl() {
		return base + "/wallpaper/list";
	}

	public static String getUserFeedbackUrl() {
		return base + "/feedback";
	}

	public static String getFeedbackHistoryUrl() {
		// The model is URL-encoded, so spaces or symbols in it stay inside the devmodel parameter.
		return base + "/feedback/history?devmodel=" + Uri.encode(PrefUtils.getDeviceModel());
	}

	public static String getUploadInfoUrl() {
		return base + "/upload/info";
	}

	public static String getDeviceInfoUrl() {
		return base + "/upload/device";
	}

	public static String getPromoteUrl(Context ctx) {
		return base + "/promote?package=" + ctx.getPackageName();
	}

	public static String getWebUrl(int id, String deviceId, String gaid) {
		// The values are appended without encoding, so a null deviceId or gaid becomes the literal
		// text null in the query.
		return base + "/web?id=" + id + "&device=" + deviceId + "&gaid=" + gaid;
	}

	public static String getWeatherUrl(String city) {
		return base + "/weather?city=" + Uri.encode(city);
	}

	public static String getAdSourceUrl() {
		return base + "/adsource";
	}
}
