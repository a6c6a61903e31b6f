/*
 * Drives the real Launcher under Robolectric against a shadow package manager and checks the home
 * screen through what it lays out, draws and starts. install registers a package whose one
 * activity answers ACTION_MAIN with CATEGORY_LAUNCHER, so the home lists it. launch closes any
 * earlier home, starts one and waits for its boot view to hide. The other helpers find WorkSpace
 * children by content description and dispatch synthetic MotionEvents at their centres. Every home
 * goes into the static running list, which finish empties after each test and which other test
 * classes reuse.
 */
package com.elvolia.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.elvolia.launcher.data.AppInfo;
import com.elvolia.launcher.data.CityLocator;
import com.elvolia.launcher.data.NotificationCounter;
import com.elvolia.launcher.iphonex.R;
import com.elvolia.launcher.service.NotificationListenService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

/** The home screen through the real Launcher: fake apps, real touches on the WorkSpace. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Homes in start order. launch empties it first, so its home is always at index 0. Static, so
	 * other test classes can reach the same homes and close them.
	 */
	static final List<ActivityController<Launcher>> running = new ArrayList<ActivityController<Launcher>>();

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** A launchable app com.test.<label lower case> labelled label. */
	static String install(String label, int category) {
		// The package name comes from the label: "Phone" gives com.test.phone, the form the tests
		// later compare against started intents.
		return install("com.test." + label.toLowerCase(), label, category);
	}

	/**
	 * Registers pkg with one activity pkg.Main. A category of -1 is what most callers pass;
	 * CATEGORY_GAME is what puts Chess and Poker into the game folder in the folder test.
	 */
	static String install(String pkg, String label, int category) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.category = category;
		pi.applicationInfo.nonLocalizedLabel = label;
		shadowOf(ctx().getPackageManager()).installPackage(pi);
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		// The label is set on both the application and the activity, so either lookup gives the
		// same title.
		shadowOf(ctx().getPackageManager()).addActivityIfNotPresent(cn).nonLocalizedLabel = label;
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(ctx().getPackageManager()).addIntentFilterForActivity(cn, f);
		return pkg;
	}

	/** Starts the home and keeps it for finish(), which closes it: its tiles must not outlive the test. */
	static Launcher start() {
		// setup() runs create, start, resume and makes the activity visible, so the home is laid
		// out before the caller touches it.
		ActivityController<Launcher> c = Robolectric.buildActivity(Launcher.class).setup();
		running.add(c);
		return c.get();
	}

	/** Starts the home as a restart would: the one before is closed first. */
	static Launcher launch() {
		// finish is an instance method, hence the throwaway instance. It empties running, so the
		// home started next sits at index 0.
		new HomeTest().finish();
		start();
		final ActivityController<Launcher> c = running.get(0);
		// waitFor polls in real time; if it times out, the assertion fails instead of the test
		// going on against a half-loaded home.
		assertTrue(TestServer.waitFor(() -> c.get().findViewById(R.id.boot_view).getVisibility() != View.VISIBLE));
		idle(100);
		// Drains the activity starts queued during startup, so a later started() reports only what
		// the test itself triggered.
		started();
		return c.get();
	}

	@After
	public void finish() {
		// Lets finish run as @After and from other classes even when no home was started.
		if (running.isEmpty()) {
			return;
		}
		// Runs pending main-looper work before teardown, so it does not run against destroyed
		// homes.
		idle(10);
		for (ActivityController<Launcher> c : running) {
			// The full lifecycle in order, so each home goes through its own destroy.
			c.pause().stop().destroy();
		}
		running.clear();
		// the homes' own threads (theme check, location, uploads) answer through the main looper: let that be in this test
		final long end = System.currentTimeMillis() + 300;
		// Used only as a 300 ms real-time wait; the result is ignored.
		TestServer.waitFor(() -> System.currentTimeMillis() > end);
	}

	static void idle(long ms) {
		// Moves the paused main looper's clock forward by ms and runs everything due in that span,
		// so posted delays such as the long-press check fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static ViewGroup ws(Activity a) {
		return (ViewGroup) a.findViewById(R.id.workspace);
	}

	/** The WorkSpace's item view titled title, or null. */
	static View item(Activity a, String title) {
		// Looks only at direct children; apps inside a closed folder are not children, so item
		// returns null for them.
		for (int i = 0; i < ws(a).getChildCount(); i++) {
			View v = ws(a).getChildAt(i);
			// String.valueOf turns a missing description into "null" rather than throwing, so such
			// views simply never match.
			if (title.equals(String.valueOf(v.getContentDescription()))) {
				return v;
			}
		}
		return null;
	}

	/** Centre of v in the WorkSpace's coordinates. */
	static float[] at(Activity a, View v) {
		int[] p = new int[2], q = new int[2];
		v.getLocationInWindow(p);
		ws(a).getLocationInWindow(q);
		// Window positions are subtracted to make the result relative to the WorkSpace. For
		// example, a 90-wide view at window x 300 in a WorkSpace at x 0 gives x 345. Items on
		// later pages give x beyond the width.
		return new float[] { p[0] - q[0] + v.getWidth() / 2f, p[1] - q[1] + v.getHeight() / 2f };
	}

	static void touch(Activity a, int action, float x, float y, long time) {
		// downTime equals eventTime for every event; metaState is 0.
		MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
		ws(a).dispatchTouchEvent(e);
		// Returns the event to the pool once the WorkSpace has handled it.
		e.recycle();
	}

	static void tap(Activity a, String title) {
		// A title that is not found makes at() throw, so tapping a missing item fails the test.
		float[] p = at(a, item(a, title));
		long t = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, p[0], p[1], t);
		// 50 ms between down and up stays under the long-press timeout, so the view takes it as a
		// tap.
		touch(a, MotionEvent.ACTION_UP, p[0], p[1], t + 50);
		idle(10);
	}

	static void longPress(Activity a, String title) {
		float[] p = at(a, item(a, title));
		touch(a, MotionEvent.ACTION_DOWN, p[0], p[1], SystemClock.uptimeMillis());
		// Advancing past the long-press timeout while the finger is down lets the view's posted
		// long-press callback run.
		idle(ViewConfiguration.getLongPressTimeout() + 100);
		touch(a, MotionEvent.ACTION_UP, p[0], p[1], SystemClock.uptimeMillis());
		idle(10);
	}

	/** The last activity started since the previous call, or null. */
	static Intent started() {
		Intent last = null, i;
		// Each call pops one intent from the application's queue. Draining it discards older
		// starts and keeps the newest.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			last = i;
		}
		return last;
	}

	/** Texts that v draws, with the descriptions of its bitmaps. */
	static String drawn(View v) {
		Canvas c = new Canvas();
		v.draw(c);
		ShadowCanvas s = shadowOf(c);
		// The shadow canvas records calls rather than pixels. Its description covers the bitmap
		// draws, and each drawn text is appended after '|', so a badge count of 7 shows up as
		// "|7".
		StringBuilder b = new StringBuilder(s.getDescription());
		for (int i = 0; i < s.getTextHistoryCount(); i++) {
			b.append('|').append(s.getDrawnTextEvent(i).text);
		}
		return b.toString();
	}

	static void broadcast(Intent i) {
		ctx().sendBroadcast(i);
		// Lets the receiver, which runs on the main looper, handle the intent before the caller
		// asserts.
		idle(10);
	}

	@Test
	public void appsAndTilesFillPagesAndDock_swipeAndTapLaunch() {
		// Four rows; with the four-column default that makes the 16 cells per page counted below.
		PrefUtils.putInt(ctx(), DisplaySettingsActivity.KEY_PAGE_APP_ROW, 4);
		String dialer = install("Phone", -1);
		// The ACTION_DIAL filter is what sends Phone to the dock instead of a page.
		shadowOf(ctx().getPackageManager()).addIntentFilterForActivity(new ComponentName(dialer, dialer + ".Main"),
				new IntentFilter(Intent.ACTION_DIAL));
		for (int i = 10; i < 22; i++) {
			install("App" + i, -1);
		}
		// the promoted app checked today: its tile keeps the plain title
		PrefUtils.putString(ctx(), "last_update_market", "" + System.currentTimeMillis());
		Launcher a = launch();
		int w = ws(a).getWidth();
		assertTrue(w > 0);
		// The five fixed tiles must all sit on the first page, between 0 and the width.
		for (String tile : new String[] { "Themes", "Settings", "Hot App", "Wallpapers", "Weather" }) {
			float x = at(a, item(a, tile))[0];
			assertTrue(tile, x > 0 && x < w);
		}
		View phone = item(a, "Phone");
		// The dock is at the bottom: the gap between the Phone cell's bottom and the WorkSpace's
		// bottom is under 8 px.
		assertTrue(ws(a).getHeight() - phone.getBottom() < 8);
		assertEquals(w / AppConfig.DEFAULT_DOCK_APP_COLUMN, phone.getWidth());
		// 5 tiles + 12 apps on 16 cells: one app on page 2
		List<String> second = new ArrayList<String>();
		for (int i = 10; i < 22; i++) {
			// x past the width means the app was laid out to the right, on the next page.
			if (at(a, item(a, "App" + i))[0] > w) {
				second.add("App" + i);
			}
		}
		assertEquals(1, second.size());

		long t = SystemClock.uptimeMillis();
		// A right-to-left swipe over 70% of the width in 60 ms moves to the next page; the 500 ms
		// idle lets the scroll settle.
		touch(a, MotionEvent.ACTION_DOWN, w * 0.9f, 100, t);
		touch(a, MotionEvent.ACTION_MOVE, w * 0.6f, 100, t + 20);
		touch(a, MotionEvent.ACTION_MOVE, w * 0.3f, 100, t + 40);
		touch(a, MotionEvent.ACTION_UP, w * 0.2f, 100, t + 60);
		idle(500);
		assertTrue(at(a, item(a, second.get(0)))[0] < w);
		assertTrue(at(a, item(a, "Themes"))[0] < 0);
		// The dock does not scroll with the pages: Phone's centre stays where its layout puts it.
		assertEquals(phone.getLeft() + phone.getWidth() / 2f, at(a, phone)[0], 0.5f);
		// Swiping started no activity.
		assertNull(started());
		tap(a, second.get(0));
		assertEquals("com.test." + second.get(0).toLowerCase(), started().getComponent().getPackageName());
	}

	@Test
	public void folderOpensAndBackCloses_longPressEditModeAsksUninstall() {
		install("Chess", ApplicationInfo.CATEGORY_GAME);
		install("Poker", ApplicationInfo.CATEGORY_GAME);
		String notes = install("Notes", -1);
		Launcher a = launch();
		// Games are not on the WorkSpace itself; they sit in a folder titled with the category
		// title.
		assertNull(item(a, "Chess"));
		tap(a, String.valueOf(ApplicationInfo.getCategoryTitle(ctx(), ApplicationInfo.CATEGORY_GAME)));
		// Opening the folder starts nothing.
		assertNull(started());
		tap(a, "Poker");
		assertEquals(new ComponentName("com.test.poker", "com.test.poker.Main"), started().getComponent());
		a.onBackPressed();
		// Back closes the folder, so its apps are no longer children.
		assertNull(item(a, "Poker"));

		// The long press starts nothing; while the home is in that state, the next tap asks to
		// uninstall through ACTION_DELETE with a package: URI.
		longPress(a, "Notes");
		assertNull(started());
		tap(a, "Notes");
		Intent del = started();
		assertEquals(Intent.ACTION_DELETE, del.getAction());
		assertEquals(Uri.parse("package:" + notes), del.getData());
		tap(a, "Settings");
		// In that state tapping a tile launches nothing; back leaves it, and the next tap on Notes
		// launches the app again.
		assertNull(started());
		a.onBackPressed();
		tap(a, "Notes");
		assertEquals(notes, started().getComponent().getPackageName());
	}

	@Test
	public void packageAddedAppearsAndRemovedGoes_layoutKept() {
		install("Notes", -1);
		Launcher a = launch();
		// The three-argument form gives a mixed-case name outside com.test.
		String pkg = install("org.Mine.Fresh", "Fresh", -1);
		broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		idle(100);
		assertNotNull(item(a, "Fresh"));
		float[] p = at(a, item(a, "Fresh"));

		Launcher b = launch();
		// A restarted home puts the added app at the same position, within half a pixel.
		assertArrayEquals(p, at(b, item(b, "Fresh")), 0.5f);
		shadowOf(ctx().getPackageManager()).deletePackage(pkg);
		broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
		assertNull(item(b, "Fresh"));
		assertNotNull(item(b, "Notes"));
	}

	@Test
	public void notificationBadgeDrawnUntilLaunched() {
		String pkg = install("Mail", -1);
		Launcher a = launch();
		assertFalse(drawn(item(a, "Mail")).contains("|7"));
		Intent i = new Intent(NotificationListenService.ACTION_POST_COUNT);
		broadcast(i.putExtra(NotificationListenService.EXTRA_COUNT, 7).putExtra(NotificationListenService.EXTRA_PACKAGE, pkg));
		assertTrue(drawn(item(a, "Mail")).contains("|7"));
		tap(a, "Mail");
		assertEquals(pkg, started().getComponent().getPackageName());
		assertFalse(drawn(item(a, "Mail")).contains("|7"));
	}

	/** Receivers registered for ACTION_RESET, on live homes or not. */
	static int resetReceivers() {
		// Counts every registered ACTION_RESET receiver, including any left by homes that are no
		// longer live.
		return (int) shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(r -> r.getIntentFilter().hasAction(Launcher.ACTION_RESET)).count();
	}

	@Test
	public void resetRecreatesOnceWithTheNewGridAndKeepsTheDock() throws Exception {
		String dialer = install("Phone", -1);
		shadowOf(ctx().getPackageManager()).addIntentFilterForActivity(new ComponentName(dialer, dialer + ".Main"),
				new IntentFilter(Intent.ACTION_DIAL));
		for (int i = 10; i < 13; i++) {
			install("App" + i, -1);
		}
		Launcher a = launch();
		int w = ws(a).getWidth();
		// Four columns by default: each cell is a quarter of the width.
		assertEquals(w / 4, item(a, "App10").getWidth());
		PrefUtils.putInt(ctx(), DisplaySettingsActivity.KEY_PAGE_APP_COLUMN, 5);
		for (int change = 0; change < 2; change++) {
			// The home after the reset is read through the controller at index 0 and must show
			// five columns.
			broadcast(new Intent(Launcher.ACTION_RESET));
			Launcher b = running.get(0).get();
			assertTrue(TestServer.waitFor(() -> item(b, "App10") != null && item(b, "App10").getWidth() == w / 5));
			// a home destroyed before its load ended registers nothing
			Thread.sleep(300);
			idle(10);
			// The count must be 2 after each of the two rounds, so repeated resets do not add
			// receivers.
			assertEquals(2, resetReceivers());
			// re-flowed in saved order on the wider grid: the 5 tiles fill row 1, the 3 apps follow on row 2
			assertEquals(item(b, "Themes").getTop(), item(b, "Weather").getTop());
			assertEquals(0, item(b, "App10").getLeft());
			assertEquals(item(b, "App10").getTop(), item(b, "App12").getTop());
			assertTrue(ws(b).getHeight() - item(b, "Phone").getBottom() < 8);
		}
	}

	@Test
	public void themeTileBadgeWhenServerHasNewerThemes() throws Exception {
		TestServer.start();
		// counts live in memory: drop what an earlier test's home left
		NotificationCounter.getInstance().refreshCount(0, AppInfo.NOTIFICATION_PACKAGE);
		Launcher a = launch();
		assertTrue(TestServer.waitFor(() -> drawn(item(a, "Themes")).contains("|1")));
		assertNotNull(PrefUtils.getString(ctx(), ThemeActivity.latestVersionKey, null));

		// seen the latest version: no badge on the next start
		PrefUtils.putString(ctx(), ThemeActivity.currentVersionKey, PrefUtils.getString(ctx(), ThemeActivity.latestVersionKey, null));
		// Clearing the latest version lets the next wait tell when the new home has fetched it
		// again.
		PrefUtils.putString(ctx(), ThemeActivity.latestVersionKey, null);
		tap(a, "Themes");
		Launcher b = launch();
		assertTrue(TestServer.waitFor(() -> PrefUtils.getString(ctx(), ThemeActivity.latestVersionKey, null) != null));
		// Real-time sleep, then idle, so main-thread work posted after the fetch runs before the
		// badge is checked.
		Thread.sleep(200);
		idle(10);
		assertFalse(drawn(item(b, "Themes")).contains("|1"));
	}

	@Test
	public void weatherTileShowsSavedCityAndItsTemperature() {
		TestServer.start();
		// Once the server answers, the tile's description becomes the city followed by a
		// temperature.
		CityLocator.getInstance().saveCity(ctx(), "London", "GB");
		Launcher a = launch();
		assertTrue(TestServer.waitFor(() -> item(a, "London 14\u00b0") != null));
		CityLocator.getInstance().saveCity(ctx(), "Mountain View", "US");
		// After pause and resume, the tile shows the newly saved city at once, without waiting for
		// the server.
		running.get(0).pause().resume();
		assertNotNull(item(a, "Mountain View"));
	}
}
