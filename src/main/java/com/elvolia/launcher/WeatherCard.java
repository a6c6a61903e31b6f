/*
 * Inflates one weather_card view per city and fills it from a WeatherInfo. fill runs at
 * construction, when the card is selected, and after a successful background update. requestUpdate
 * runs UpdateManager.update on a new thread and posts fill to the main looper only if update
 * returns true, so a failed update leaves the card unchanged.
 */
package com.elvolia.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvolia.launcher.data.UpdateManager;
import com.elvolia.launcher.data.UpdateManager.WeatherInfo;
import com.elvolia.launcher.iphonex.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One city's weather page: city, temperature, condition and the forecast days. */
public class WeatherCard {

	private Context context;
	private WeatherInfo info;
	private View view;

	public WeatherCard(Context context, WeatherInfo info) {
		this.context = context;
		this.info = info;
		// Inflated without a parent; the caller attaches the view returned by getView.
		view = LayoutInflater.from(context).inflate(R.layout.weather_card, null);
		fill();
	}

	public View getView() {
		return view;
	}

	public void onSelected() {
		fill();
	}

	/** Fetches the city's weather off the main thread, then fills the card. */
	public void requestUpdate() {
		// Created on the calling thread but bound to the main looper, so the posted fill runs on
		// the UI thread whichever thread started the update.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				if (UpdateManager.getInstance().update(info)) {
					handler.post(new Runnable() {
						public void run() {
							fill();
						}
					});
				}
			}
		}.start();
	}

	private void fill() {
		((TextView) view.findViewById(R.id.weather_city)).setText(info.city);
		((TextView) view.findViewById(R.id.weather_region)).setText(info.region);
		((TextView) view.findViewById(R.id.weather_temp)).setText(info.temp == null ? "--"
				: context.getString(R.string.weather_temp, info.temp));
		((TextView) view.findViewById(R.id.weather_condition)).setText(info.condition);
		LinearLayout days = view.findViewById(R.id.weather_forecast);
		// Cleared first, so repeated fills replace the forecast rows instead of stacking them.
		days.removeAllViews();
		if (info.forecast == null) {
			return;
		}
		try {
			// forecast is a JSON array string. Missing fields become empty strings through
			// optString, and malformed JSON stops at the first bad entry while keeping the rows
			// already added.
			JSONArray a = new JSONArray(info.forecast);
			for (int i = 0; i < a.length(); i++) {
				JSONObject d = a.getJSONObject(i);
				TextView t = new TextView(context);
				t.setText(context.getString(R.string.weather_day, d.optString("day"), d.optString("high"),
						d.optString("low"), d.optString("condition")));
				days.addView(t);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
