/*
 * Lets the user add weather cities through UpdateManager and lists the saved ones, each with a
 * remove button. Adding runs UpdateManager.add on a new thread, then switches back to the UI
 * thread to either clear the input and rebuild the list or show an unknown-city toast. Removing
 * runs directly on the UI thread. After every change, refresh rebuilds the whole list from
 * getCities.
 */
package com.elvolia.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvolia.launcher.data.UpdateManager;
import com.elvolia.launcher.data.UpdateManager.WeatherInfo;
import com.elvolia.launcher.iphonex.R;

/** The saved weather cities: add one by name (checked with the weather server), remove one. */
public class SettingWeatherActivity extends Activity {

	private EditText input;
	private LinearLayout list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_weather);
		input = findViewById(R.id.weather_city_input);
		list = findViewById(R.id.weather_city_list);
		findViewById(R.id.weather_city_add).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final String name = input.getText().toString().trim();
				// Blank or whitespace-only input is ignored without any message.
				if (name.length() == 0) {
					return;
				}
				new Thread() {
					public void run() {
						// The result is kept in a final local so the UI-thread runnable can read
						// it, since views may only be changed on that thread.
						final boolean ok = UpdateManager.getInstance().add(name);
						runOnUiThread(new Runnable() {
							public void run() {
								if (ok) {
									input.setText("");
									refresh();
								} else {
									Toast.makeText(SettingWeatherActivity.this, R.string.weather_city_unknown,
											Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}.start();
			}
		});
		// Fills the list once at creation; later changes call refresh again.
		refresh();
	}

	private void refresh() {
		// Removes and re-inflates every row, so the list always follows the order getCities
		// returns.
		list.removeAllViews();
		for (final WeatherInfo w : UpdateManager.getInstance().getCities()) {
			View row = LayoutInflater.from(this).inflate(R.layout.item_weather_city, list, false);
			((TextView) row.findViewById(R.id.weather_city_name)).setText(w.city);
			row.findViewById(R.id.weather_city_remove).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Removal happens synchronously on the UI thread, unlike adding, and the list
					// is rebuilt right after.
					UpdateManager.getInstance().remove(w.city);
					refresh();
				}
			});
			list.addView(row);
		}
	}
}
