/*
 * Returns a fixed wallpaper package name.
 */
package com.elvolia.launcher.data;

public class PackageHelper {
	public static String getWallpaperPackageName() {
		return "com.elvolia.wallpaper";
	}
}
