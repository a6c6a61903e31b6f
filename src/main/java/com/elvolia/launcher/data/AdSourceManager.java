/*
 * load sets the loaded flag before starting its thread, so only one fetch runs until
 * setLoaded(false) clears the flag. The thread stores data.source from the server's JSON reply. No
 * reply leaves the stored value untouched, and a reply without that path is logged.
 */
package com.elvolia.launcher.data;

import org.json.JSONObject;

import android.content.Context;
import android.util.Log;

import com.elvolia.launcher.ApiUrls;
import com.elvolia.launcher.HttpUtil;
import com.elvolia.launcher.PrefUtils;

/** Fetches which ad network to use into prefs "AdSource" (the Launcher asks once a day). */
public class AdSourceManager {

	private static AdSourceManager instance;
	private boolean loaded;

	public static synchronized AdSourceManager getInstance() {
		if (instance == null) instance = new AdSourceManager();
		return instance;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public void load(Context ctx) {
		if (loaded) return;
		loaded = true;
		// The application context is used so the background thread does not hold on to the caller,
		// such as an activity.
		final Context app = ctx.getApplicationContext();
		new Thread() {
			@Override
			public void run() {
				String result = HttpUtil.get(ApiUrls.getAdSourceUrl());
				try {
					if (result != null) {
						// Stored only when the full data.source path exists; any parse error jumps
						// to the log below instead.
						PrefUtils.putString(app, "AdSource", new JSONObject(result).getJSONObject("data").getString("source"));
					}
				} catch (Exception e) {
					Log.e("AdSource", "bad answer " + result);
				}
			}
		}.start();
	}
}
