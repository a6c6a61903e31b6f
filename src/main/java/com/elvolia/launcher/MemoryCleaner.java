package com.elvolia.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

/** Kills the background processes of other apps and measures the memory that frees. */
public class MemoryCleaner {

	private static MemoryCleaner instance;
	/** Percent of memory in use after the last clean. */
	public int memoryPercent;

	public static synchronized MemoryCleaner getInstance() {
		if (instance == null) {
			instance = new MemoryCleaner();
		}
		return instance;
	}

	/** Returns the bytes freed (never below 0). */
	public long clean(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		long before = info.availMem;
		for (ApplicationInfo app : ctx.getPackageManager().getInstalledApplications(0)) {
			if (!app.packageName.equals(ctx.getPackageName())) {
				am.killBackgroundProcesses(app.packageName);
			}
		}
		am.getMemoryInfo(info);
		memoryPercent = info.totalMem > 0 ? (int) ((info.totalMem - info.availMem) * 100 / info.totalMem) : 0;
		return Math.max(0, info.availMem - before);
	}
}
