/*
 * Checks the rate, share and set-as-default dialogs of Launcher against how long ago the app was
 * installed, and the uploads the test server receives. Each test starts TestServer first; homes
 * are started through HomeTest.launch and closed by HomeTest.finish afterwards. installedDaysAgo
 * rewrites the package's firstInstallTime, and resume() pauses and resumes the single running home
 * so it checks again. Dialogs are found through ShadowDialog by a view id they hold.
 */
package com.elvolia.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Base64;

import com.elvolia.launcher.iphonex.R;

import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Launcher's dialogs by the install's age and first launch, and its uploads to the server. */
@RunWith(RobolectricTestRunner.class)
public class LauncherDialogsTest {

	@Before
	public void setUp() {
		TestServer.start();
	}

	@After
	public void finish() {
		new HomeTest().finish();
	}

	private static void installedDaysAgo(double days) {
		String pkg = HomeTest.ctx().getPackageName();
		// days times 86,400,000 ms, cast only after multiplying so fractions count: 3.5 gives
		// 302,400,000 ms before now.
		shadowOf(HomeTest.ctx().getPackageManager()).getInternalMutablePackageInfo(pkg).firstInstallTime =
				System.currentTimeMillis() - (long) (days * 24 * 3600 * 1000);
	}

	/** The showing dialog that holds the view id, or null. */
	private static Dialog showing(int id) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The shown-dialogs list can hold dismissed dialogs, so isShowing keeps only those
			// still up.
			if (d.isShowing() && d.findViewById(id) != null) {
				return d;
			}
		}
		return null;
	}

	private static void resume() {
		// Index 0 is the home from the last launch, the only one running.
		HomeTest.running.get(0).pause().resume();
		HomeTest.idle(10);
	}

	@Test
	public void rateAfterThreeDaysAndShareAfterFourEachOnce() {
		installedDaysAgo(1);
		HomeTest.launch();
		// One day after install, no rate dialog.
		assertNull(showing(R.id.rate_certain_layout));
		installedDaysAgo(3.5);
		resume();
		// At 3.5 days the rate dialog shows, but not the share one.
		assertNull(showing(R.id.more_share_icon_layout));
		Dialog rate = showing(R.id.rate_certain_layout);
		assertTrue(PrefUtils.getBoolean(HomeTest.ctx(), "SHOW_RATE_SETTING", false));
		// The store package is installed before the click; the resulting intent names it as its
		// package.
		HomeTest.install(ApiUrls.MARKET_PACKAGE, "Store", -1);
		rate.findViewById(R.id.rate_certain_layout).performClick();
		assertFalse(rate.isShowing());
		Intent store = HomeTest.started();
		assertEquals("market://details?id=" + HomeTest.ctx().getPackageName(), store.getDataString());
		assertEquals(ApiUrls.MARKET_PACKAGE, store.getPackage());
		installedDaysAgo(5);
		resume();
		// At five days the share dialog replaces the rate one, and the rate dialog does not come
		// back.
		assertNull(showing(R.id.rate_certain_layout));
		Dialog share = showing(R.id.more_share_icon_layout);
		assertEquals(android.view.View.GONE, share.findViewById(R.id.facebook_icon_layout).getVisibility());
		share.findViewById(R.id.more_share_icon_layout).performClick();
		assertEquals(Intent.ACTION_CHOOSER, HomeTest.started().getAction());
		resume();
		// Each dialog shows only once: after sharing, neither shows on the next resume.
		assertNull(showing(R.id.more_share_icon_layout));
		assertNull(showing(R.id.rate_certain_layout));
	}

	@Test
	public void defaultHomeAskedOnFirstLaunchOnly() {
		installedDaysAgo(0);
		ComponentName resolver = new ComponentName("android", "com.android.internal.app.ResolverActivity");
		// The resolver activity answers MAIN with DEFAULT, so the home-chooser intent resolves to
		// it.
		shadowOf(HomeTest.ctx().getPackageManager()).addActivityIfNotPresent(resolver);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(HomeTest.ctx().getPackageManager()).addIntentFilterForActivity(resolver, main);
		HomeTest.launch();
		// Advances the looper 2.1 s before looking for the dialog.
		HomeTest.idle(2100);
		Dialog d = showing(R.id.btn_ok);
		// The alpha is masked off: the message text must not be white.
		assertNotEquals(0xFFFFFF, ((android.widget.TextView) d.findViewById(R.id.message)).getCurrentTextColor() & 0xFFFFFF);
		d.findViewById(R.id.btn_ok).performClick();
		assertFalse(d.isShowing());
		Intent home = HomeTest.started();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(resolver, home.getComponent());
		HomeTest.launch();
		HomeTest.idle(2100);
		// On the second launch the question is not asked.
		assertNull(showing(R.id.btn_ok));
	}

	private static JSONObject lastUpload(String kind) throws Exception {
		try (Scanner s = new Scanner(new URL(TestServer.BASE + "/upload/last?kind=" + kind).openStream(), "UTF-8")) {
			// The \A delimiter makes the whole response body one token.
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	@Test
	public void dailyInfoAndFirstLoadDeviceUploadsReachTheServer() throws Exception {
		HomeTest.install("Chess", android.content.pm.ApplicationInfo.CATEGORY_GAME);
		HomeTest.install("Poker", android.content.pm.ApplicationInfo.CATEGORY_GAME);
		HomeTest.install("Notes", -1);
		// Gives ANDROID_ID a known value for the device upload to carry.
		Settings.Secure.putString(HomeTest.ctx().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
		HomeTest.launch();
		assertTrue(TestServer.waitFor(() -> lastUpload("device").optString("deviceId").equals("device-7")
				&& lastUpload("info").optString("screen").equals(PrefUtils.getScreenSize(HomeTest.ctx()))));
		JSONObject info = lastUpload("info");
		assertEquals(PrefUtils.getDefaultHome(HomeTest.ctx()), info.getString("default_home"));
		// categoryinfo is Base64-encoded JSON: three apps, one category (the two games), and Notes
		// among the other apps.
		JSONObject apps = new JSONObject(new String(Base64.decode(lastUpload("device").getString("categoryinfo"), Base64.DEFAULT)));
		assertEquals(3, apps.getInt("total_app"));
		assertEquals(1, apps.getInt("category_count"));
		assertEquals("com.test.notes", apps.getJSONArray("other_apps").getJSONObject(0).getString("package"));
		assertTrue(TestServer.waitFor(() -> PrefUtils.getString(HomeTest.ctx(), "last_report_time", "").length() > 0));
	}
}
