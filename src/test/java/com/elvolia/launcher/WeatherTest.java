/*
 * Robolectric tests of the launcher's weather feature: the located city on the home tile, the
 * dialog that asks before replacing a saved city, the one-time theme switch when the city is
 * abroad, the detail screen's paging and the settings screen that adds and removes cities.
 * Location comes from a last known fix on the shadowed LocationManager plus the FixedGeocoder
 * shadow, whose static answer is shared state that locateAt must set before the home starts. Each
 * test starts TestServer first and ends through HomeTest's finish. Views are found by content
 * description or by resource id.
 */
package com.elvolia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvolia.launcher.data.CityLocator;
import com.elvolia.launcher.data.UpdateManager;
import com.elvolia.launcher.iphonex.R;
import com.elvolia.launcher.widget.PageContainerX;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherTest.FixedGeocoder.class)
public class WeatherTest {

	/** Robolectric's own Geocoder shadow keeps its answer per instance; the code makes its own Geocoder. */
	@Implements(Geocoder.class)
	public static class FixedGeocoder {
		/**
		 * Static, so it reaches every Geocoder instance at once. It is empty until locateAt sets
		 * it, so a lookup made before that finds no address.
		 */
		static List<Address> answer = Collections.emptyList();

		/**
		 * The coordinates and the maximum are ignored. Every lookup gets the same list, so only
		 * the Address decides the city.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			return answer;
		}
	}

	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestServer.start();
	}

	/**
	 * Enables the network provider and sets its last known fix. The fixed coordinates never reach
	 * a real lookup, because the geocoder shadow ignores them.
	 */
	private void locateAt(String city, String region, String country) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location loc = new Location(LocationManager.NETWORK_PROVIDER);
		loc.setLatitude(37.4);
		loc.setLongitude(-122.1);
		// The fix is stamped with the current time rather than left at the epoch.
		loc.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc);
		Address a = new Address(Locale.US);
		a.setLocality(city);
		a.setAdminArea(region);
		a.setCountryCode(country);
		FixedGeocoder.answer = Collections.singletonList(a);
	}

	/**
	 * Searches only content descriptions, not shown text. Android matches a description that
	 * contains the text, ignoring case, so "Mountain View 21°" also matches a longer description.
	 */
	private static boolean tileShows(Activity a, String text) {
		ArrayList<View> out = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return !out.isEmpty();
	}

	/**
	 * Throws if the id is missing under v or the view there is not a TextView.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@After
	public void finish() {
		// Teardown is shared with HomeTest by calling its finish on a fresh instance.
		new HomeTest().finish();
	}

	@Test
	public void homeLocatesCitySavesItAndTileShowsItsWeather() {
		locateAt("Mountain View", "California", "US");
		Launcher home = HomeTest.start();
		// One wait checks both the city and the temperature in the same description.
		assertTrue(TestServer.waitFor(() -> tileShows(home, "Mountain View 21\u00b0")));
		assertEquals("Mountain View", CityLocator.getInstance().getSavedCity(app).city);
		assertEquals("US", CityLocator.getInstance().getLocatedCity(app).country);
	}

	/**
	 * getShownDialogs keeps dismissed dialogs too, so the isShowing check skips a location dialog
	 * that was already answered.
	 */
	private static Dialog locationDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.loc_certain_layout) != null) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void differentLocatedCityAsksAndYesSwitches() {
		CityLocator.getInstance().saveCity(app, "London", "GB");
		locateAt("Mountain View", "California", "US");
		Launcher home = HomeTest.start();
		// Both conditions go in one wait because the dialog and the London tile may appear in
		// either order.
		assertTrue(TestServer.waitFor(() -> locationDialog() != null && tileShows(home, "London 14\u00b0")));
		Dialog d = locationDialog();
		assertTrue(text(d.getWindow().getDecorView(), R.id.loc_dialog_content).contains("Mountain View"));
		// Asking does not yet change the saved city; only the click on loc_certain_layout below
		// does.
		assertEquals("London", CityLocator.getInstance().getSavedCity(app).city);
		d.findViewById(R.id.loc_certain_layout).performClick();
		assertTrue(TestServer.waitFor(() -> tileShows(home, "Mountain View 21\u00b0")));
		assertEquals("Mountain View", CityLocator.getInstance().getSavedCity(app).city);
	}

	/** The dialogs shown so far that say the theme is being switched. */
	private List<Dialog> switchDialogs() {
		// Unlike locationDialog, this does not check isShowing, so the count includes every switch
		// dialog shown so far in the test, dismissed ones as well.
		List<Dialog> out = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView m = d.findViewById(android.R.id.message);
			if (m != null && m.getText().toString().equals(app.getString(R.string.switch_theme_message))) {
				out.add(d);
			}
		}
		return out;
	}

	@Test
	public void locatedAbroadSwitchesToTheDefaultThemeOnce() {
		locateAt("London", "England", "GB");
		HomeTest.start();
		assertTrue(TestServer.waitFor(() -> switchDialogs().size() == 1 && switchDialogs().get(0).isShowing()));
		// Advances the main looper's clock by 3 seconds, so work posted with delays up to that
		// time runs before the next checks.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertTrue(!switchDialogs().get(0).isShowing());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> Launcher.ACTION_RESET.equals(i.getAction())));
		Launcher again = HomeTest.start();
		assertTrue(TestServer.waitFor(() -> tileShows(again, "London 14\u00b0")));
		// Because switchDialogs also counts dismissed dialogs, a size of 1 means the second home
		// start showed no new switch dialog.
		assertEquals(1, switchDialogs().size());
	}

	@Test
	public void weatherScreenPagesCitiesSwipesAndFetchesMissingForecast() {
		CityLocator.getInstance().saveCity(app, "Tokyo", "JP");
		// add returning true shows London was not already in the list before the screen opens.
		assertTrue(UpdateManager.getInstance().add("London"));
		WeatherDetailActivity a = Robolectric.buildActivity(WeatherDetailActivity.class).setup().get();
		final PageContainerX pager = a.findViewById(R.id.weather_page);
		LinearLayout dots = a.findViewById(R.id.weather_indicator);
		TextView title = a.findViewById(R.id.current_city_title);
		// Two pages are expected, one for the saved Tokyo and one for the added London, with one
		// indicator dot per page.
		assertEquals(2, pager.getChildCount());
		assertEquals(2, dots.getChildCount());
		assertEquals("Tokyo", title.getText().toString());
		// The wait covers both the temperature and the three forecast rows on page 0.
		assertTrue(TestServer.waitFor(() -> text(pager.getChildAt(0), R.id.weather_temp).equals("19\u00b0")
				&& ((LinearLayout) pager.getChildAt(0).findViewById(R.id.weather_forecast)).getChildCount() == 3));
		assertEquals("London", text(pager.getChildAt(1), R.id.weather_city));

		float w = pager.getWidth();
		// A zero width would put every x below at 0, so the drag would not move at all.
		assertTrue(w > 0);
		long t = SystemClock.uptimeMillis();
		// This is a leftward drag from 80% to 20% of the width. With w = 1080, the points are 864,
		// 648, 432 and 216, a move of 648 pixels.
		float[] xs = {w * 0.8f, w * 0.6f, w * 0.4f, w * 0.2f};
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			// All events share the down time t, and each event time is 20 ms later than the one
			// before. y stays at 100.
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, xs[i], 100, 0));
		}
		// ACTION_UP comes at the last x, so the release adds no further movement.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, xs[3], 100, 0));
		assertEquals("London", title.getText().toString());
		assertEquals(R.drawable.weather_indicator_selected,
				shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.weather_indicator_no,
				shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * Callers wait for the list afterwards, because the rows are checked only after a wait.
	 */
	private static void add(SettingWeatherActivity s, String name) {
		((EditText) s.findViewById(R.id.weather_city_input)).setText(name);
		s.findViewById(R.id.weather_city_add).performClick();
	}

	@Test
	public void noCityShowsPlaceholderAndGearAddsRemovesCities() {
		ActivityController<WeatherDetailActivity> c = Robolectric.buildActivity(WeatherDetailActivity.class).setup();
		WeatherDetailActivity a = c.get();
		PageContainerX pager = a.findViewById(R.id.weather_page);
		assertEquals(1, pager.getChildCount());
		assertEquals("Unknown", text(pager.getChildAt(0), R.id.weather_city));
		// With no city there are no dots, even though one placeholder page is shown.
		assertEquals(0, ((LinearLayout) a.findViewById(R.id.weather_indicator)).getChildCount());

		a.findViewById(R.id.weather_setting_icon).performClick();
		// The gear tap only records the started intent. The settings screen is then built from
		// that intent.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingWeatherActivity.class.getName(), i.getComponent().getClassName());
		SettingWeatherActivity s = Robolectric.buildActivity(SettingWeatherActivity.class, i).setup().get();
		final LinearLayout rows = s.findViewById(R.id.weather_city_list);
		add(s, "Sydney");
		assertTrue(TestServer.waitFor(() -> rows.getChildCount() == 1));
		add(s, "tokyo");
		assertTrue(TestServer.waitFor(() -> rows.getChildCount() == 2));
		// The row shows "Tokyo" although "tokyo" was typed.
		assertEquals("Tokyo", text(rows.getChildAt(1), R.id.weather_city_name));
		rows.getChildAt(0).findViewById(R.id.weather_city_remove).performClick();
		// Removal is checked without a wait, so the row must be gone as soon as the click returns.
		assertEquals(1, rows.getChildCount());
		s.finish();

		// Pausing and resuming the detail screen makes it show the changed city list, with only
		// Tokyo left after Sydney's removal.
		c.pause().resume();
		assertEquals(1, pager.getChildCount());
		assertEquals("Tokyo", ((TextView) a.findViewById(R.id.current_city_title)).getText().toString());
		// No wait here: Tokyo's temperature must already be shown when resume returns.
		assertEquals("19\u00b0", text(pager.getChildAt(0), R.id.weather_temp));

		// the saved city removed: the home's weather tile shows its plain title again
		CityLocator.getInstance().saveCity(app, "London", "GB");
		Launcher home = HomeTest.launch();
		assertTrue(TestServer.waitFor(() -> HomeTest.item(home, "London 14\u00b0") != null));
		s = Robolectric.buildActivity(SettingWeatherActivity.class).setup().get();
		((LinearLayout) s.findViewById(R.id.weather_city_list)).getChildAt(0).findViewById(R.id.weather_city_remove).performClick();
		// running.get(0) is a controller for the first running home. Its resume is what the
		// plain-title check below depends on.
		HomeTest.running.get(0).pause().resume();
		assertNotNull(HomeTest.item(home, app.getString(R.string.tile_weather)));
	}

	@Test
	public void unknownCityIsRefused() {
		SettingWeatherActivity s = Robolectric.buildActivity(SettingWeatherActivity.class).setup().get();
		add(s, "Atlantis");
		// Any toast ends the wait, and the assertion that follows then checks that it is the
		// unknown-city message.
		assertTrue(TestServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(s.getString(R.string.weather_city_unknown), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((LinearLayout) s.findViewById(R.id.weather_city_list)).getChildCount());
		// A refused name is neither shown as a row nor stored in UpdateManager.
		assertTrue(UpdateManager.getInstance().getCities().isEmpty());
	}
}
