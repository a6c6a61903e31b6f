package com.elvolia.launcher.data;

import com.elvolia.launcher.HttpUtil;

public class AdConfigHolder {

	public static boolean pendingAdRequest;
	private static AdConfigHolder instance;
	private boolean adShown;

	public static synchronized AdConfigHolder getInstance() {
		if (instance == null) instance = new AdConfigHolder();
		return instance;
	}

	public void setAdShown(boolean shown) {
		adShown = shown;
	}

	/** Where an ad row goes in the theme and wallpaper lists, and whether it goes at all. */
	public static class AdConfig {

		public static boolean isAdEnabled() {
			return HttpUtil.adEnabled;
		}

		public static int getAdPosition() {
			return 2;
		}
	}
}
