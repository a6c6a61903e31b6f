package com.elvolia.launcher.data;

/** An ad shown in the theme and wallpaper lists. */
public class ThemeInfo {
	public String title, imageUrl, clickUrl;
}
