// Stand-in for the ad SDK: it loads nothing and shows nothing.
package com.elvolia.launcher.data;

import java.util.ArrayList;

import android.content.Context;

public class AdStats {

	public static String getCacheDir(Context context) {
		return context.getCacheDir().getAbsolutePath();
	}

	public static String getKey(Context context) {
		return context.getPackageName();
	}

	public static ArrayList<ThemeInfo> loadThemes(String cacheDir, String appId, String pkg, int count) {
		return new ArrayList<ThemeInfo>();
	}

	public static void report(String key, ThemeInfo ad, int type) {
	}
}
