/*
 * Keeps badge counts per package in memory. postCount stores a count and sends the registered
 * handler a Badge. refreshCount stores without notifying. getCount returns 0 for packages never
 * stored.
 */
package com.elvolia.launcher.data;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;

public class NotificationCounter {
	private static NotificationCounter instance = new NotificationCounter();
	/**
	 * Memory only, so all counts start empty in a new process.
	 */
	private HashMap<String, Integer> counts = new HashMap<String, Integer>();
	private Handler handler;
	private int what;

	public static class Badge {
		public String pkg;
		public int count;

		public Badge(String pkg, int count) {
			this.pkg = pkg;
			this.count = count;
		}
	}

	public static NotificationCounter getInstance() {
		return instance;
	}

	/**
	 * Only one handler is kept; a later register replaces the earlier one.
	 */
	public void register(Context ctx, Handler handler, int what) {
		this.handler = handler;
		this.what = what;
	}

	public void postCount(int count, String pkg) {
		counts.put(pkg, count);
		if (handler != null) {
			// The Badge travels as the message's obj, with the registered what.
			handler.obtainMessage(what, new Badge(pkg, count)).sendToTarget();
		}
	}

	public void refreshCount(int count, String pkg) {
		counts.put(pkg, count);
	}

	public int getCount(String pkg) {
		Integer count = counts.get(pkg);
		return count == null ? 0 : count;
	}
}
