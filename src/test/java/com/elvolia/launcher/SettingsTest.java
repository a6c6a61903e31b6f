/*
 * Robolectric tests that drive the settings screens by clicking their views, then read what the
 * click caused: the next activity the shadow recorded, the stored preference, the broadcast sent,
 * or what the home draws. Most tests build a screen, find a row by id, click it and pop the
 * resulting intent through next. Display pickers are reached through openPicker, and their rows
 * are made readable by list. Tests share the application's preferences, the HiddenAppManager and
 * AppManager singletons and the launched home, which tearDown clears through HomeTest after each
 * test.
 */
package com.elvolia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import com.elvolia.launcher.data.AppManager;
import com.elvolia.launcher.data.HiddenAppManager;
import com.elvolia.launcher.iphonex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The test application: preferences are written and read through it, and its shadow records
	 * the broadcasts the screens send.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Registers an activity named pkg + ".Main" under a MAIN/LAUNCHER intent filter in the shadow
	 * package manager, so launcher-activity queries find the package. For example,
	 * "com.example.alpha" gives the component com.example.alpha/com.example.alpha.Main.
	 */
	static void installApp(Context ctx, String pkg) {
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(cn);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(cn, f);
	}

	/**
	 * Idles the main looper first so any adapter work the screen posted has run, then populates
	 * the list's rows; without both steps getChildAt can return null before a real layout pass.
	 */
	private static ListView list(Activity a, int id) {
		shadowOf(a.getMainLooper()).idle();
		ListView l = (ListView) a.findViewById(id);
		shadowOf(l).populateItems();
		return l;
	}

	/**
	 * Each call removes one recorded intent from the shadow, so a click must be followed by
	 * exactly one call, or a later call reads a stale intent.
	 */
	private Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * rows and screens are parallel arrays: the row at index i must open the class at the same
	 * index, so reordering one array without the other breaks the test.
	 */
	@Test
	public void settingRowsOpenTheirScreens() {
		Activity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		int[] rows = { R.id.setting_display, R.id.setting_theme, R.id.setting_wallpaper, R.id.setting_wallpaper_online,
				R.id.setting_hide_app, R.id.setting_weather, R.id.setting_feedback, R.id.setting_web };
		Class<?>[] screens = { DisplaySettingsActivity.class, ThemeActivity.class, WallpaperActivity.class,
				WallpaperActivityOnline.class, HideAppActivity.class, WeatherDetailActivity.class,
				FeedBackActivity.class, WebActivity.class };
		for (int i = 0; i < rows.length; i++) {
			assertTrue(s.findViewById(rows[i]).performClick());
			assertEquals(screens[i].getName(), next(s).getComponent().getClassName());
		}
		// With SHOW_RATE_SETTING never stored, the rate row stays hidden.
		assertEquals(View.GONE, s.findViewById(R.id.setting_rate).getVisibility());
		s.findViewById(R.id.back_btn).performClick();
		assertTrue(s.isFinishing());
	}

	@Test
	public void rateRowShowsOnceOfferedAndOpensTheStore() {
		// The flag is stored before the activity is built, because the row's visibility is checked
		// right after setup.
		PrefUtils.putBoolean(app, "SHOW_RATE_SETTING", true);
		Activity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		View rate = s.findViewById(R.id.setting_rate);
		assertEquals(View.VISIBLE, rate.getVisibility());
		rate.performClick();
		// With no store app installed, the intent is a web link: it starts with "http" and ends
		// with details?id= and this app's package.
		Intent i = next(s);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.getDataString().endsWith("details?id=" + app.getPackageName()));
		assertTrue(i.getDataString().startsWith("http"));
		installApp(app, ApiUrls.MARKET_PACKAGE);
		rate.performClick();
		i = next(s);
		assertEquals("market://details?id=" + app.getPackageName(), i.getDataString());
		assertEquals(ApiUrls.MARKET_PACKAGE, i.getPackage());
	}

	/** Opens the picker of a display row and returns it, already shown. */
	private Activity openPicker(Activity display, int rowId) {
		display.findViewById(rowId).performClick();
		Intent i = next(display);
		assertEquals(SingleSelectActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(SingleSelectActivity.class, i).setup().get();
	}

	/**
	 * Returns the index of the one visible row whose check image was created from select_checked,
	 * or -1 if none is. The assertion inside fails when a second row is checked, so a picker
	 * showing two ticks cannot pass.
	 */
	private static int checkedRow(ListView l) {
		int found = -1;
		for (int r = 0; r < l.getChildCount(); r++) {
			ImageView check = (ImageView) l.getChildAt(r).findViewById(R.id.select_check);
			if (shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.select_checked) {
				assertEquals(-1, found);
				found = r;
			}
		}
		return found;
	}

	/**
	 * All five arrays are indexed by r. For example, r = 0 clicks picker row 2 for page rows,
	 * expects 6 stored and "6" shown. r = 3 clicks row 0 for icon size, which stores
	 * AppConfig.SIZE_SMALL and shows the setting_size_small text instead of a number.
	 */
	@Test
	public void displayRowsPickStoreShowAndReset() {
		ActivityController<DisplaySettingsActivity> c = Robolectric.buildActivity(DisplaySettingsActivity.class).setup();
		DisplaySettingsActivity d = c.get();
		int[] rows = { R.id.page_app_row, R.id.page_app_column, R.id.dock_app_column, R.id.icon_size, R.id.text_size };
		int[] values = { R.id.page_app_row_value, R.id.page_app_column_value, R.id.dock_app_column_value,
				R.id.icon_size_value, R.id.text_size_value };
		String[] keys = { DisplaySettingsActivity.KEY_PAGE_APP_ROW, DisplaySettingsActivity.KEY_PAGE_APP_COLUMN,
				DisplaySettingsActivity.KEY_DOCK_APP_COLUMN, DisplaySettingsActivity.KEY_ICON_SIZE,
				DisplaySettingsActivity.KEY_LABEL_SIZE };
		int[] pick = { 2, 1, 1, 0, 2 };
		String[] stored = { "6", "5", "5", "" + AppConfig.SIZE_SMALL, "" + AppConfig.SIZE_BIG };
		String[] shown = { "6", "5", "5", app.getString(R.string.setting_size_small),
				app.getString(R.string.setting_size_big) };
		for (int r = 0; r < rows.length; r++) {
			String before = ((TextView) d.findViewById(values[r])).getText().toString();
			Activity p = openPicker(d, rows[r]);
			ListView l = list(p, R.id.select_list);
			int checked = checkedRow(l);
			// The row ticked on opening must carry the same label the display screen showed before
			// the pick.
			assertEquals(before, ((TextView) l.getChildAt(checked).findViewById(R.id.select_label)).getText().toString());
			// Clearing first makes get(0) below the broadcast from this pick alone, not one from
			// an earlier row.
			shadowOf(app).clearBroadcastIntents();
			shadowOf(l).performItemClick(pick[r]);
			assertTrue(p.isFinishing());
			// The default of -1 turns a key that was never written into "-1", which matches none
			// of the expected values.
			assertEquals(stored[r], "" + PrefUtils.getInt(app, keys[r], -1));
			assertEquals(Launcher.ACTION_RESET, shadowOf(app).getBroadcastIntents().get(0).getAction());
			// The value label is checked only after a pause and resume, so the screen is expected
			// to refresh its labels on resume.
			c.pause().resume();
			assertEquals(shown[r], ((TextView) d.findViewById(values[r])).getText().toString());
		}
	}

	@After
	public void tearDown() {
		// Runs HomeTest's cleanup after every test, because some tests launch the home through
		// HomeTest.
		new HomeTest().finish();
	}

	@Test
	public void colourPickedIsDrawnByTheHome() {
		// The home is launched first so that, after the pick, its "Settings" item can be drawn
		// with the new colour.
		Launcher home = HomeTest.launch();
		ActivityController<DisplaySettingsActivity> c = Robolectric.buildActivity(DisplaySettingsActivity.class).setup();
		DisplaySettingsActivity d = c.get();
		Activity p = openPicker(d, R.id.text_color);
		ListView l = list(p, R.id.select_list);
		// Row 0 starts ticked, and colour rows hide their text label and show a swatch instead;
		// row 1's swatch is opaque black.
		assertEquals(0, checkedRow(l));
		View row = l.getChildAt(1);
		assertEquals(View.GONE, row.findViewById(R.id.select_label).getVisibility());
		assertEquals(0xff000000, ((ColorDrawable) row.findViewById(R.id.select_swatch).getBackground()).getColor());
		shadowOf(l).performItemClick(2);
		c.pause().resume();
		// Picking row 2 stores the row index 2, not the colour; the colour 0xff723e28 then appears
		// both in the screen's preview view and in the paint the home uses for item text.
		assertEquals(2, PrefUtils.getInt(app, DisplaySettingsActivity.KEY_TEXT_COLOR, -1));
		assertEquals((int) 0xff723e28, ((ColorDrawable) d.findViewById(R.id.text_color_view).getBackground()).getColor());
		Canvas canvas = new Canvas();
		HomeTest.item(home, "Settings").draw(canvas);
		assertEquals((int) 0xff723e28, shadowOf(canvas).getDrawnTextEvent(0).paint.getColor());
	}

	/** What a half swipe does to a cell beside moving it with the strip: turns, scales, fades, or leaves it in place. */
	private static String transform(View v) {
		// Example: a view turned by 15 degrees and scaled to 0.8 while sliding yields "rotation
		// scaleX scaleY". A view that only slides yields "". One at rest with no transform yields
		// "stays".
		return ((v.getRotation() != 0 ? " rotation" : "") + (v.getRotationX() != 0 ? " rotationX" : "")
				+ (v.getRotationY() != 0 ? " rotationY" : "") + (v.getScaleX() != 1 ? " scaleX" : "")
				+ (v.getScaleY() != 1 ? " scaleY" : "") + (v.getAlpha() != 1 ? " alpha" : "")
				+ (v.getTranslationX() == 0 ? " stays" : "")).trim();
	}

	@Test
	public void effectPickedTransformsTheHalfSwipedHome() {
		// expected has ten entries: indices 0 to 8 are the picker's nine rows, and index 9 is
		// reached only by setting EFFECT_FLIPX in AppManager.
		Launcher home = HomeTest.launch();
		ActivityController<DisplaySettingsActivity> c = Robolectric.buildActivity(DisplaySettingsActivity.class).setup();
		// the picker's rows, then Flip X, which only a stored value gives
		String[] expected = { "", "rotation", "scaleX scaleY", "rotation scaleX scaleY", "scaleX stays", "alpha stays",
				"rotationY", "alpha stays", "rotationY stays", "rotationX stays" };
		// The swipe goes from 70% to 30% of the workspace width, moving the strip by 40% of a page
		// without releasing.
		int w = HomeTest.ws(home).getWidth();
		for (int e = 0; e < expected.length; e++) {
			if (e < 9) {
				ListView l = list(openPicker(c.get(), R.id.effect_type), R.id.select_list);
				// Unlike the colour picker, effect rows show their text label.
				assertEquals(View.VISIBLE, l.getChildAt(0).findViewById(R.id.select_label).getVisibility());
				shadowOf(app).clearBroadcastIntents();
				shadowOf(l).performItemClick(e);
				// Choosing an effect sends no broadcast, unlike the display rows, which send
				// Launcher.ACTION_RESET.
				assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
			} else {
				AppManager.setEffectType(DisplaySettingsActivity.EFFECT_FLIPX);
			}
			long t = SystemClock.uptimeMillis();
			HomeTest.touch(home, MotionEvent.ACTION_DOWN, w * 0.7f, 100, t);
			HomeTest.touch(home, MotionEvent.ACTION_MOVE, w * 0.3f, 100, t + 20);
			// The "Themes" item is read while the finger is still down, mid swipe; the message
			// names the effect index so a failure shows which row broke.
			assertEquals("effect " + e, expected[e], transform(HomeTest.item(home, "Themes")));
			HomeTest.touch(home, MotionEvent.ACTION_UP, w * 0.3f, 100, t + 40);
			// Back and 500 ms of idling return the home to rest on the first page before the next
			// effect, so each index starts from the same state.
			home.onBackPressed();
			HomeTest.idle(500);
			// at rest on the first page: drawn plainly
			assertEquals("stays", transform(HomeTest.item(home, "Themes")));
		}
		// After the resume, the value label names the last effect set, Flip X, although it was
		// never picked through the list.
		c.pause().resume();
		assertEquals(app.getString(R.string.effect_flip),
				((TextView) c.get().findViewById(R.id.effect_type_value)).getText().toString());
	}

	@Test
	public void hiddenAppsTickHideUntickShowAndReset() {
		// Two packages are registered so the list has at least two rows; the first visible row is
		// the one ticked below.
		installApp(app, "com.example.alpha");
		installApp(app, "com.example.beta");
		ActivityController<HideAppActivity> c = Robolectric.buildActivity(HideAppActivity.class).setup();
		HideAppActivity h = c.get();
		ListView l = list(h, R.id.list);
		assertTrue(l.getAdapter().getCount() >= 2);
		for (int r = 0; r < l.getChildCount(); r++) {
			assertFalse(((CheckBox) l.getChildAt(r).findViewById(R.id.hidden_checkbox)).isChecked());
		}
		View alpha = l.getChildAt(0);
		String title = ((TextView) alpha.findViewById(R.id.app_title)).getText().toString();
		((CheckBox) alpha.findViewById(R.id.hidden_checkbox)).performClick();
		// Ticking one row adds exactly one app to the HiddenAppManager set and hides that row's
		// visible_icon.
		assertEquals(1, HiddenAppManager.getInstance().getHiddenApps().size());
		assertEquals(View.INVISIBLE, alpha.findViewById(R.id.visible_icon).getVisibility());

		h.findViewById(R.id.selector_hidden).performClick();
		assertTrue(h.findViewById(R.id.selector_hidden).isSelected());
		// The list is read again after the filter changes, because filtering replaces the rows.
		l = list(h, R.id.list);
		assertEquals(1, l.getAdapter().getCount());
		assertEquals(title, ((TextView) l.getChildAt(0).findViewById(R.id.app_title)).getText().toString());
		assertEquals(View.GONE, h.findViewById(R.id.empty_text).getVisibility());

		((CheckBox) l.getChildAt(0).findViewById(R.id.hidden_checkbox)).performClick();
		l = list(h, R.id.list);
		assertEquals(0, l.getAdapter().getCount());
		assertEquals(View.VISIBLE, h.findViewById(R.id.empty_text).getVisibility());
		assertTrue(HiddenAppManager.getInstance().getHiddenApps().isEmpty());

		shadowOf(app).clearBroadcastIntents();
		// A pause after the hidden set changed sends Launcher.ACTION_RESET once; the second pause
		// with no change between sends nothing.
		c.pause();
		assertEquals(Launcher.ACTION_RESET, shadowOf(app).getBroadcastIntents().get(0).getAction());
		shadowOf(app).clearBroadcastIntents();
		c.resume().pause();
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}
}
