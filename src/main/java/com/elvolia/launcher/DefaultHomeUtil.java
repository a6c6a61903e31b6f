/*
 * Reports whether the system currently resolves the home intent to this app's own package.
 */
package com.elvolia.launcher;

import android.content.Context;

public class DefaultHomeUtil {

	public static boolean isDefaultHome() {
		Context ctx = LaucherApplication.getInstance();
		return ctx.getPackageName().equals(PrefUtils.getDefaultHome(ctx));
	}
}
