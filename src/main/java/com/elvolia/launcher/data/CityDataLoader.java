package com.elvolia.launcher.data;

import android.content.Context;
import android.os.Handler;

/** Fetches the weather of every saved city off the main thread, then sends what. */
public class CityDataLoader {

	private static CityDataLoader instance = new CityDataLoader();

	public static CityDataLoader getInstance() {
		return instance;
	}

	public void load(Context ctx, final Handler handler, final int what) {
		new Thread() {
			public void run() {
				for (UpdateManager.WeatherInfo w : UpdateManager.getInstance().getCities()) {
					UpdateManager.getInstance().update(w);
				}
				handler.sendEmptyMessage(what);
			}
		}.start();
	}
}
