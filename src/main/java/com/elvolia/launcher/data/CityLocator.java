/*
 * Keeps two city records in prefs, "saved" and "located". Each is three strings under the prefix
 * plus "_city", "_region" or "_country". requestLocation fills the located record on a worker
 * thread by reverse-geocoding the newest last-known fix of any enabled provider. saveCity writes
 * the chosen city and keeps the located region only when the names match.
 */
package com.elvolia.launcher.data;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import com.elvolia.launcher.LaucherApplication;
import com.elvolia.launcher.PrefUtils;

import java.util.List;
import java.util.Locale;

/** The saved weather city and the city the device was last located in, both kept in prefs. */
public class CityLocator {

	public static class City {
		public String city, region, country;
	}

	private static CityLocator instance = new CityLocator();

	public static CityLocator getInstance() {
		return instance;
	}

	/**
	 * Missing keys read as null fields; the returned City itself is never null.
	 */
	private City read(Context ctx, String key) {
		City c = new City();
		c.city = PrefUtils.getString(ctx, key + "_city", null);
		c.region = PrefUtils.getString(ctx, key + "_region", null);
		c.country = PrefUtils.getString(ctx, key + "_country", null);
		return c;
	}

	private void write(Context ctx, String key, String city, String region, String country) {
		PrefUtils.putString(ctx, key + "_city", city);
		PrefUtils.putString(ctx, key + "_region", region);
		PrefUtils.putString(ctx, key + "_country", country);
	}

	public City getSavedCity(Context ctx) {
		return read(ctx, "saved");
	}

	public City getLocatedCity(Context ctx) {
		return read(ctx, "located");
	}

	public void saveCity(Context ctx, String city, String country) {
		City located = getLocatedCity(ctx);
		// If located is Lyon with its region, saving "Lyon" keeps that region, while saving
		// "Paris" stores a null region; a null city clears the region too.
		write(ctx, "saved", city, city != null && city.equals(located.city) ? located.region : null, country);
	}

	public void requestLocation(final Handler handler, final int what) {
		final Context ctx = LaucherApplication.getInstance();
		new Thread() {
			public void run() {
				try {
					LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
					Location loc = null;
					// getProviders(true) lists only enabled providers; the loop keeps the fix with
					// the latest time.
					for (String p : lm.getProviders(true)) {
						Location l = lm.getLastKnownLocation(p);
						if (l != null && (loc == null || l.getTime() > loc.getTime())) {
							loc = l;
						}
					}
					if (loc != null) {
						// Geocoder lookups can block on the network, which is why this runs on its
						// own thread; at most one address is asked for.
						List<Address> list = new Geocoder(ctx, Locale.getDefault()).getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
						// Results with no locality leave the previous located record unchanged.
						if (list != null && list.size() > 0 && list.get(0).getLocality() != null) {
							Address a = list.get(0);
							write(ctx, "located", a.getLocality(), a.getAdminArea(), a.getCountryCode());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent whether or not a city was found or an exception occurred, so the receiver
				// must reread the located record from prefs.
				handler.sendEmptyMessage(what);
			}
		}.start();
	}
}
