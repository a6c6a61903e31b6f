/*
 * Keeps the hidden apps as a set of flattened ComponentName strings in the default shared
 * preferences. Every call rereads the set. hide and unhide write a changed copy back
 * synchronously.
 */
package com.elvolia.launcher.data;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvolia.launcher.LaucherApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class HiddenAppManager {
	private static final String KEY_HIDDEN = "hidden_apps";
	private static HiddenAppManager instance = new HiddenAppManager();

	public static HiddenAppManager getInstance() {
		return instance;
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(LaucherApplication.getInstance());
	}

	private Set<String> load() {
		// The set from getStringSet must not be modified in place, so it is copied before callers
		// add or remove.
		return new HashSet<String>(prefs().getStringSet(KEY_HIDDEN, new HashSet<String>()));
	}

	public boolean isHidden(ComponentName cn) {
		// A null component counts as not hidden.
		return cn != null && load().contains(cn.flattenToString());
	}

	public void hide(AppInfo info) {
		Set<String> set = load();
		set.add(info.componentName.flattenToString());
		// commit() writes to disk before returning, blocking the caller.
		prefs().edit().putStringSet(KEY_HIDDEN, set).commit();
	}

	public void unhide(AppInfo info) {
		Set<String> set = load();
		set.remove(info.componentName.flattenToString());
		prefs().edit().putStringSet(KEY_HIDDEN, set).commit();
	}

	public ArrayList<AppInfo> getHiddenApps() {
		Set<String> set = load();
		ArrayList<AppInfo> result = new ArrayList<AppInfo>();
		// Only apps AppDataManager currently lists are returned; stored entries with no matching
		// app are skipped.
		for (AppInfo app : AppDataManager.getInstance().getAllApps()) {
			if (set.contains(app.componentName.flattenToString())) {
				result.add(app);
			}
		}
		return result;
	}
}
