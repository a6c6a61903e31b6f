/*
 * Robolectric tests that launch the home through HomeTest's static helpers, tap its built-in tiles
 * for real and check the intents they start. They also check what the drawn tiles show: the badge,
 * the download mask and the promoted app's name. The market test sets the promoted app through
 * replies from TestServer, then installs and removes that app to follow the tile through each
 * state. Each test ends through HomeTest's finish.
 */
package com.elvolia.launcher;

import static com.elvolia.launcher.HomeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.elvolia.launcher.data.AppInfo;
import com.elvolia.launcher.data.NotificationCounter;
import com.elvolia.launcher.data.PackageHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The built-in tiles on the home screen, tapped for real. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	@After
	public void tearDown() {
		new HomeTest().finish();
	}

	@Test
	public void themeTileOpensThemesAndClearsItsBadge_settingTileOpensSettings() {
		Launcher a = launch();
		NotificationCounter.getInstance().postCount(2, AppInfo.NOTIFICATION_PACKAGE);
		idle(10);
		// drawn gives a text form of the tile's drawing; "|2" in it stands for the badge of 2
		// posted just above.
		assertTrue(drawn(item(a, "Themes")).contains("|2"));
		tap(a, "Themes");
		assertEquals(ThemeActivity.class.getName(), started().getComponent().getClassName());
		// Opening the themes screen clears the badge, without anything else being posted.
		assertFalse(drawn(item(a, "Themes")).contains("|2"));
		tap(a, "Settings");
		assertEquals(SettingActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void marketTileShowsPromotedApp_opensItsPageThenLaunchesIt() throws Exception {
		TestServer.start();
		// an icon that is missing, then one that is no picture: the check ends without a crash, unstamped
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// A one-element array lets the lambda record an exception thrown on another thread, which
		// would not otherwise fail this test.
		final Throwable[] crash = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
		try {
			for (String icon : new String[] { "/img/none.png", "/theme/check" }) {
				try (AutoCloseable r = TestServer.replying("{\"data\":{\"data\":[{\"update_time\":\"1\",\"name\":\"N\",\"activity\":\"a\","
						+ "\"package\":\"p\",\"url\":\"u\",\"icon\":\"" + TestServer.BASE + icon + "\"}]}}")) {
					launch();
					// joinWorkers is called before r closes, so the market workers run while the
					// canned reply is still in force.
					TestServer.joinWorkers(com.elvolia.launcher.widget.MarketWidget.class);
				}
				assertNull(crash[0]);
				assertNull(PrefUtils.getString(ctx(), "last_update_market", null));
			}
		} finally {
			// Restores the previous handler even when an assertion fails, so later tests get it
			// back.
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		// Works only because the two failed passes left last_update_market unset; otherwise this
		// launch would not ask again.
		launch();
		// the first home asks by itself; the update is done once it has stamped its day
		assertTrue(TestServer.waitFor(() -> PrefUtils.getString(ctx(), "last_update_market", null) != null));
		assertNotNull(item(running.get(0).get(), "Weather Plus"));
		// a restarted home keeps the name
		Launcher a = launch();
		assertNotNull(item(a, "Weather Plus"));
		tap(a, "Weather Plus");
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The app is not installed yet, so the tile opens the app's store page instead of
		// launching it.
		assertTrue(view.getDataString().contains("details?id=com.example.weatherplus"));

		String pkg = install("com.example.weatherplus", "WP", -1);
		tap(a, "Weather Plus");
		assertEquals(pkg, started().getComponent().getPackageName());
		// installed: the tile takes the app's title and icon beside the app's own icon; removed: back to its page
		broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		// Two descriptions equal "WP": the renamed tile and the app's own icon.
		assertEquals(2, count(a, "WP"));
		shadowOf(ctx().getPackageManager()).deletePackage(pkg);
		broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
		// After removal the tile keeps the "WP" title but, as the tap below shows, goes back to
		// opening the page.
		assertEquals(1, count(a, "WP"));
		tap(a, "WP");
		assertEquals(Intent.ACTION_VIEW, started().getAction());
	}

	/**
	 * Counts only exact, case-sensitive matches on the workspace children. A child with no
	 * description becomes the string "null".
	 */
	static int count(Launcher a, String title) {
		int n = 0;
		for (int i = 0; i < ws(a).getChildCount(); i++) {
			n += title.equals(String.valueOf(ws(a).getChildAt(i).getContentDescription())) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void playStoreTileMaskedAndOpensStoreUntilInstalled() {
		Launcher a = launch();
		String pkg = PackageHelper.getWallpaperPackageName();
		assertTrue(drawn(item(a, "Wallpapers")).contains("mask_download"));
		tap(a, "Wallpapers");
		Intent store = started();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?id=" + pkg));

		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		// No package broadcast is sent in this test. Installing through the package manager shadow
		// alone is enough to remove the mask.
		shadowOf(ctx().getPackageManager()).installPackage(pi);
		assertFalse(drawn(item(a, "Wallpapers")).contains("mask_download"));
	}

	@Test
	public void editModeTilesStartNothing() {
		// the promoted app checked today: its tile keeps the plain title
		PrefUtils.putString(ctx(), "last_update_market", "" + System.currentTimeMillis());
		Launcher a = launch();
		longPress(a, "Weather");
		// "Hot App" can only be found because the stamp above keeps the market tile's plain title.
		for (String tile : new String[] { "Themes", "Settings", "Hot App", "Wallpapers", "Weather" }) {
			tap(a, tile);
			// The tile name is the assertion message, so a failure names the tile that started
			// something.
			assertNull(tile, started());
		}
		// Back leaves edit mode, after which the Weather tile opens the detail screen again.
		a.onBackPressed();
		tap(a, "Weather");
		assertEquals(WeatherDetailActivity.class.getName(), started().getComponent().getClassName());
	}
}
