/*
 * Logs a Launcher event carrying the package name of the given context.
 */
package com.elvolia.launcher;

import android.content.Context;

public class LauncherStats {

	public static void report(Context ctx) {
		Analytics.logEvent("Launcher", "loaded " + ctx.getPackageName());
	}
}
