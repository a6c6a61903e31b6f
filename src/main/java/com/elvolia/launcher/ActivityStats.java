/*
 * Logs an Analytics event with the activity's simple class name each time a caller reports that it
 * resumed or paused.
 */
package com.elvolia.launcher;

import android.app.Activity;

public class ActivityStats {

	public static void onResume(Activity activity) {
		Analytics.logEvent("Activity", "resume " + activity.getClass().getSimpleName());
	}

	public static void onPause(Activity activity) {
		Analytics.logEvent("Activity", "pause " + activity.getClass().getSimpleName());
	}
}
