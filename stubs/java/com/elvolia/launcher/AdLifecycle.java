// Stand-in for the ad SDK: it loads nothing and shows nothing.
package com.elvolia.launcher;

import android.app.Activity;

public class AdLifecycle {

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}
}
