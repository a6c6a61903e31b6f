/*
 * Holds a weak reference to the activity last seen, and the theme id current when it was seen. If
 * check is called again with that same activity after the id has changed, the activity is
 * recreated. Otherwise the activity and id are recorded.
 */
package com.elvolia.launcher;

import android.app.Activity;
import android.text.TextUtils;

import com.elvolia.launcher.data.ThemeManager;

import java.lang.ref.WeakReference;

/** Recreates the launcher when the applied theme changed since it last drew. */
public class ThemeObserver {
	private static ThemeObserver instance = new ThemeObserver();
	private WeakReference<Activity> drawn = new WeakReference<Activity>(null);
	private String drawnId;

	public static ThemeObserver getInstance() {
		return instance;
	}

	public void check(Activity activity) {
		String id = ThemeManager.getInstance().getCurrentThemeId();
		// After recreate, the new activity is a different object, so its first check records it
		// with the new id instead of recreating again.
		if (drawn.get() == activity && !TextUtils.equals(id, drawnId)) {
			activity.recreate();
		} else {
			drawn = new WeakReference<Activity>(activity);
			drawnId = id;
		}
	}
}
