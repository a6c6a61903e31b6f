/*
 * Returns absolute paths of the themes and icons folders inside the app's internal files
 * directory, creating them on every call. init must run first.
 */
package com.elvolia.launcher;

import java.io.File;

public class StorageUtils {

	private static File root;

	public static void init() {
		root = LaucherApplication.getInstance().getFilesDir();
	}

	public static String getThemeDir() {
		return dir("themes");
	}

	public static String getIconDir() {
		return dir("icons");
	}

	private static String dir(String name) {
		File f = new File(root, name);
		f.mkdirs();
		return f.getAbsolutePath();
	}
}
