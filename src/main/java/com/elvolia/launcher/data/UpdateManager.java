/*
 * Weather lives in two prefs strings. weather_data is a JSON object mapping each city name to the
 * server's last reply, and weather_added is a JSON array of added city names. getCities builds
 * records from the saved city and the added list, filled from the cached replies. update and add
 * fetch over HTTP and store the reply. The prefs read-modify-write steps run inside methods
 * synchronized on the singleton.
 */
package com.elvolia.launcher.data;

import android.content.Context;

import com.elvolia.launcher.ApiUrls;
import com.elvolia.launcher.HttpUtil;
import com.elvolia.launcher.LaucherApplication;
import com.elvolia.launcher.PrefUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The weather cities: the saved city first, then the ones added in settings; their last weather is kept in prefs. */
public class UpdateManager {

	public static class WeatherInfo {
		public String city, region, country, temp, condition, forecast;
	}

	private static UpdateManager instance = new UpdateManager();

	public static UpdateManager getInstance() {
		return instance;
	}

	private Context ctx() {
		return LaucherApplication.getInstance();
	}

	private JSONObject data() {
		try {
			// A missing or corrupt value gives an empty object, so every city just has no cached
			// reply.
			return new JSONObject(PrefUtils.getString(ctx(), "weather_data", "{}"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private JSONArray added() {
		try {
			return new JSONArray(PrefUtils.getString(ctx(), "weather_added", "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	private void fill(WeatherInfo w, JSONObject o) {
		if (o == null) {
			return;
		}
		// Region and country keep their current values when the reply lacks them, while temp and
		// condition reset to null.
		w.region = o.optString("region", w.region);
		w.country = o.optString("country", w.country);
		w.temp = o.optString("temp", null);
		w.condition = o.optString("condition", null);
		JSONArray f = o.optJSONArray("forecast");
		// The forecast is kept as the array's JSON text, or null when absent.
		w.forecast = f == null ? null : f.toString();
	}

	private WeatherInfo info(String city, String region, String country, JSONObject data) {
		WeatherInfo w = new WeatherInfo();
		w.city = city;
		w.region = region;
		w.country = country;
		// A city with no cached reply gets only its name, region and country.
		fill(w, data.optJSONObject(city));
		return w;
	}

	public synchronized ArrayList<WeatherInfo> getCities() {
		ArrayList<WeatherInfo> list = new ArrayList<WeatherInfo>();
		CityLocator.City saved = CityLocator.getInstance().getSavedCity(ctx());
		JSONObject data = data();
		if (saved.city != null) {
			// A null saved region becomes "".
			list.add(info(saved.city, saved.region == null ? "" : saved.region, saved.country, data));
		}
		JSONArray added = added();
		for (int i = 0; i < added.length(); i++) {
			// Added cities carry no region or country until a cached reply supplies them.
			list.add(info(added.optString(i), null, null, data));
		}
		return list;
	}

	private JSONObject fetch(String city) {
		// A null body from the request gives null, as unparsable JSON does.
		String body = HttpUtil.get(ApiUrls.getWeatherUrl(city));
		try {
			return body == null ? null : new JSONObject(body);
		} catch (JSONException e) {
			return null;
		}
	}

	private synchronized void store(String city, JSONObject o, boolean add) {
		JSONObject data = data();
		try {
			// Replaces any earlier reply for this city.
			data.put(city, o);
		} catch (JSONException e) {
			return;
		}
		PrefUtils.putString(ctx(), "weather_data", data.toString());
		if (add) {
			PrefUtils.putString(ctx(), "weather_added", added().put(city).toString());
		}
	}

	/** Fetches the city's weather into w (network: call off the main thread); false when it failed. */
	public boolean update(WeatherInfo w) {
		JSONObject o = fetch(w.city);
		if (o == null) {
			return false;
		}
		// Stored before filling w, so the cache and the record agree.
		store(w.city, o, false);
		fill(w, o);
		return true;
	}

	/** Adds a city by name once the weather server knows it (network); false for an unknown name. */
	public boolean add(String name) {
		JSONObject o = fetch(name);
		if (o == null) {
			return false;
		}
		// The reply's "city" field becomes the stored key when present; otherwise the typed name
		// is used.
		store(o.optString("city", name), o, true);
		return true;
	}

	public synchronized void remove(String city) {
		JSONArray added = added(), left = new JSONArray();
		for (int i = 0; i < added.length(); i++) {
			// Drops every matching name; the city's cached reply in weather_data is left.
			if (!added.optString(i).equals(city)) {
				left.put(added.optString(i));
			}
		}
		PrefUtils.putString(ctx(), "weather_added", left.toString());
		// Removing the saved city clears the whole saved record, since saveCity with a null city
		// also nulls the region.
		if (city.equals(CityLocator.getInstance().getSavedCity(ctx()).city)) {
			CityLocator.getInstance().saveCity(ctx(), null, null);
		}
	}
}
