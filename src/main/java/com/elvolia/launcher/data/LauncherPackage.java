/*
 * Caches this app's own package name, filled on the first getName call or by an explicit init.
 */
package com.elvolia.launcher.data;

import com.elvolia.launcher.LaucherApplication;

public class LauncherPackage {
	private static String name;

	public static void init() {
		name = LaucherApplication.getInstance().getPackageName();
	}

	public static String getName() {
		if (name == null) {
			init();
		}
		return name;
	}
}
