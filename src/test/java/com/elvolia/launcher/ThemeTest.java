/*
 * Robolectric tests of the theme list, the theme detail screen, downloading, importing and
 * applying themes, and the home picking up a new theme. Before each test the content server from
 * TestServer is started, or reused if it already answers. Screens are laid out at 1080 by 1920
 * pixels with native graphics, so rows exist and decoded bitmaps have real pixels. serverTheme
 * reads the server's lists directly, so screen values are compared against what the server holds.
 * install downloads a .theme file and imports it into the ThemeManager singleton, which every test
 * reads and changes.
 */
package com.elvolia.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvolia.launcher.data.AppInfo;
import com.elvolia.launcher.data.ThemeInfo2;
import com.elvolia.launcher.data.ThemeManager;
import com.elvolia.launcher.iphonex.R;
import com.elvolia.launcher.widget.ThemeWidget;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ThemeTest {
	/**
	 * The shared ThemeManager: tests put online records into it, import, apply and switch themes,
	 * and read back the current theme id.
	 */
	private final ThemeManager tm = ThemeManager.getInstance();

	@Before
	public void setUp() {
		// TestServer.start returns at once when /theme/check already answers 200; otherwise it
		// starts the server process and waits up to about 30 seconds for it.
		TestServer.start();
	}

	private static void layout(Activity a) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The list reply's "data" field holds a JSON string, so it is parsed a second time before its
	 * "data" array is read. Pages 1 to 3 are scanned in order; the first entry with a matching
	 * theme_id is returned, or null if none of those pages has it.
	 */
	private static JSONObject serverTheme(String id) throws Exception {
		for (int page = 1; page < 4; page++) {
			JSONArray l = new JSONObject(new JSONObject(HttpUtil.get(ApiUrls.getThemeListUrl() + "?page=" + page)).getString("data")).getJSONArray("data");
			for (int i = 0; i < l.length(); i++) {
				if (l.getJSONObject(i).getString("theme_id").equals(id)) return l.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * Reads the top-left pixel of the drawable, which must be a BitmapDrawable. Comparing this
	 * pixel with the loading_img placeholder's pixel tells whether a real picture has replaced it.
	 */
	private static int pixel(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(0, 0);
	}

	private ListView openList(ActivityController<ThemeActivity> c) {
		final ListView lv = c.get().findViewById(R.id.listview_theme);
		// A count of 4 is the server's first page; waitFor idles the main looper and sleeps
		// between checks until the list reaches it or gives up.
		assertTrue(TestServer.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 4));
		layout(c.get());
		return lv;
	}

	private ThemeDetailActivity openDetail(String id) {
		// Only the theme id is passed, so the detail screen must find the theme's record by that
		// id alone.
		Intent i = new Intent().putExtra(ThemeActivity.themeIdKey, id);
		return Robolectric.buildActivity(ThemeDetailActivity.class, i).setup().get();
	}

	/** The server's .theme file, saved where the detail screen saves it, imported. */
	private void install(String id) {
		// For example, id "104" downloads /theme/file/104.theme into the theme directory as
		// 104.theme and imports it under id 104; the assertion fails when the download returns 0
		// bytes or less.
		String path = StorageUtils.getThemeDir() + File.separator + id + ".theme";
		assertTrue(HttpUtil.download(TestServer.BASE + "/theme/file/" + id + ".theme", path) > 0);
		tm.importTheme(path, id);
	}

	private static void pull(View v, float dy) {
		// The events are 50 ms apart at x = 100: DOWN at y = 10, then two MOVEs and the UP at 10 +
		// dy, so dy = 600 ends at y = 610.
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 100, i == 0 ? 10 : 10 + dy, 0));
		}
	}

	@After
	public void finish() {
		new HomeTest().finish();
	}

	@Test
	public void listLoadsPagesAndRefreshes() throws Exception {
		ActivityController<ThemeActivity> c = Robolectric.buildActivity(ThemeActivity.class).setup();
		ListView lv = openList(c);
		// Theme 101 is expected in the first row, so its name, like count and download count from
		// the server must match the row's text.
		JSONObject first = serverTheme("101");
		View row = lv.getChildAt(0);
		assertEquals(first.getString("name"), ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("" + first.getInt("like"), ((TextView) row.findViewById(R.id.txt_theme_item_heart)).getText().toString());
		assertEquals("" + first.getInt("download"), ((TextView) row.findViewById(R.id.txt_theme_item_download)).getText().toString());
		final ImageView pic = row.findViewById(R.id.pic);
		final int placeholder = BitmapFactory.decodeResource(c.get().getResources(), R.drawable.loading_img).getPixel(0, 0);
		assertTrue(TestServer.waitFor(() -> pixel(pic) != placeholder));

		// Selecting row 3, the last of the first page, and laying out again puts the list's end on
		// screen before the scroll stops.
		lv.setSelection(3);
		layout(c.get());
		// a second stop before the page arrives asks for it again: the list takes it once, on the main thread
		shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// joinWorkers waits for the loading threads, yet the count stays 4, because the new page
		// reaches the adapter only when the main looper runs. The count then becomes 6, the first
		// page's 4 plus a second page of 2; a count of 8 would mean the page was added twice.
		TestServer.joinWorkers(ThemeActivity.class);
		assertEquals(4, lv.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, lv.getAdapter().getCount());

		lv.setSelection(0);
		layout(c.get());
		// A 600-pixel pull at the top of the list refreshes it, and the list is expected back at
		// its first page of 4.
		pull(c.get().findViewById(R.id.refreshable_view), 600);
		assertTrue(TestServer.waitFor(() -> lv.getAdapter().getCount() == 4));
	}

	@Test
	public void listShowsErrorWithoutServerOrThemes() throws Exception {
		// With the server stopped, the list shows the connection error image and hides the
		// spinner. The finally block starts the server again so later tests find it.
		TestServer.stop();
		try {
			ThemeActivity a = Robolectric.buildActivity(ThemeActivity.class).setup().get();
			assertTrue(TestServer.waitFor(() -> a.findViewById(R.id.img_connect_error).getVisibility() == View.VISIBLE));
			assertEquals(View.INVISIBLE, a.findViewById(R.id.loading_progressbar).getVisibility());
		} finally {
			TestServer.start();
		}
		// replying points ApiUrls at a local server that answers every request with a body holding
		// no data; closing it restores BASE. That reply must also end in the error image.
		try (AutoCloseable r = TestServer.replying("{\"message\":\"error\"}")) {
			ThemeActivity a = Robolectric.buildActivity(ThemeActivity.class).setup().get();
			assertTrue(TestServer.waitFor(() -> a.findViewById(R.id.img_connect_error).getVisibility() == View.VISIBLE));
		}
	}

	@Test
	public void openingListMarksLatestVersionSeen() {
		// Setting a latest data version makes hasNewTheme true; opening the list marks it seen,
		// and only a later version, here "8", makes it true again.
		ThemeActivity.setLatestDataVersion("7");
		assertTrue(ThemeActivity.hasNewTheme());
		Robolectric.buildActivity(ThemeActivity.class).setup();
		assertFalse(ThemeActivity.hasNewTheme());
		ThemeActivity.setLatestDataVersion("8");
		assertTrue(ThemeActivity.hasNewTheme());
	}

	@Test
	public void detailShowsThemeAndLikesOnce() throws Exception {
		ActivityController<ThemeActivity> c = Robolectric.buildActivity(ThemeActivity.class).setup();
		// Row 1 is expected to hold theme 102, whose intent then builds the detail screen.
		openList(c).getChildAt(1).performClick();
		Intent intent = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(ThemeDetailActivity.class.getName(), intent.getComponent().getClassName());
		ThemeDetailActivity d = Robolectric.buildActivity(ThemeDetailActivity.class, intent).setup().get();
		JSONObject t = serverTheme("102");
		assertEquals(t.getString("name"), text(d, R.id.title));
		assertEquals(t.getString("describe"), text(d, R.id.description));
		assertEquals(t.getString("size"), text(d, R.id.theme_size));
		layout(d);
		// 600 ms of idling lets the detail screen fill its gallery, which is expected to hold two
		// screenshots.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		final LinearLayout gallery = d.findViewById(R.id.gallery);
		assertEquals(2, gallery.getChildCount());
		final int placeholder = BitmapFactory.decodeResource(d.getResources(), R.drawable.loading_img).getPixel(0, 0);
		assertTrue(TestServer.waitFor(() -> pixel((ImageView) gallery.getChildAt(1)) != placeholder));

		final ImageView like = d.findViewById(R.id.btn_theme_like);
		final int before = t.getInt("like");
		like.performClick();
		// A successful like changes the button's top-left pixel to 0xFF1E5BD6 and shows
		// like_success.
		assertTrue(TestServer.waitFor(() -> pixel(like) == 0xFF1E5BD6));
		assertEquals(d.getString(R.string.like_success), ShadowToast.getTextOfLatestToast());
		// A second like is refused with like_failed, and the server count rises by 1, not 2.
		like.performClick();
		assertEquals(d.getString(R.string.like_failed), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(before + 1, serverTheme("102").getInt("like"));
	}

	@Test
	public void downloadAndUse() throws Exception {
		ActivityController<ThemeActivity> c = Robolectric.buildActivity(ThemeActivity.class).setup();
		// Row 2 is theme 103, whose button must show the download-and-use text with its size,
		// "(2KB)".
		openList(c).getChildAt(2).performClick();
		ThemeDetailActivity d = Robolectric.buildActivity(ThemeDetailActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup().get();
		final TextView btn = d.findViewById(R.id.download_btn);
		assertEquals(d.getString(R.string.theme_btn_download_and_use) + "(2KB)", btn.getText().toString());
		final int downloads = serverTheme("103").getInt("download");
		btn.performClick();
		// After the click the button shows the "Using" text and is disabled. Theme 103 is current,
		// its app_theme.png has been unpacked, and the server's download count rises by one.
		assertTrue(TestServer.waitFor(() -> btn.getText().toString().equals(d.getString(R.string.theme_btn_Using))));
		assertFalse(btn.isEnabled());
		assertEquals("103", tm.getCurrentThemeId());
		assertEquals(d.getString(R.string.set_theme_success), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(StorageUtils.getThemeDir() + "/103/app_theme.png").exists());
		assertTrue(TestServer.waitFor(() -> serverTheme("103").getInt("download") == downloads + 1));

		// The record for 999 is expected to fail to download: the failure toast appears and the
		// record is removed from the ThemeManager.
		ThemeInfo2 broken = new ThemeInfo2();
		broken.id = "999";
		broken.downloadUrl = TestServer.BASE + "/theme/file/999.theme";
		tm.put("999", broken);
		ThemeDetailActivity f = openDetail("999");
		f.findViewById(R.id.download_btn).performClick();
		assertTrue(TestServer.waitFor(() -> "Download failed!".equals(ShadowToast.getTextOfLatestToast())));
		assertNull(tm.getThemeInfo("999"));
	}

	@Test
	public void olderInstalledVersionOffersUpdate() {
		// Theme 104 is installed and applied as version 0.9. The online record is then raised to
		// 1.2, so the detail screen must offer an update. The update disables the button until it
		// ends in the "Using" text, with the stored version then 1.2.
		ThemeInfo2 online = new ThemeInfo2();
		online.id = "104";
		online.version = "0.9";
		online.downloadUrl = TestServer.BASE + "/theme/file/104.theme";
		tm.put("104", online);
		install("104");
		assertTrue(tm.applyTheme(LaucherApplication.getInstance(), "104"));
		online.version = "1.2";
		ThemeDetailActivity d = openDetail("104");
		final TextView btn = d.findViewById(R.id.download_btn);
		assertEquals(d.getString(R.string.theme_btn_update), btn.getText().toString());
		btn.performClick();
		assertFalse(btn.isEnabled());
		assertTrue(TestServer.waitFor(() -> btn.getText().toString().equals(d.getString(R.string.theme_btn_Using))));
		assertEquals("1.2", tm.getThemeInfo("104").version);
	}

	@Test
	public void importKeepsOnlineRecord() {
		// Applying 105 fails while it is not installed.
		assertFalse(tm.applyTheme(LaucherApplication.getInstance(), "105"));
		ThemeInfo2 online = new ThemeInfo2();
		online.version = "9.9";
		online.downloadCount = 42;
		online.downloadUrl = "http://example.invalid/105.theme";
		tm.put("105", online);
		// After import, the name "Candy", two screenshots and a preview file come from the .theme
		// file, while version 9.9, download count 42 and the download URL come from the online
		// record put in beforehand.
		install("105");
		ThemeInfo2 t = tm.getThemeInfo("105");
		assertEquals("Candy", t.name);
		assertEquals("9.9", t.version);
		assertEquals(42, t.downloadCount);
		assertEquals(online.downloadUrl, t.downloadUrl);
		assertEquals(2, t.screenshotPaths.size());
		assertTrue(new File(t.previewPath).exists());
	}

	@Test
	public void downloadedGridUsesAndOpensThemes() {
		// Three installed themes give a grid of 4 cells, the last of them an empty padding cell;
		// theme 101 is applied so the first cell shows the in-use button.
		install("101");
		install("102");
		install("106");
		assertTrue(tm.applyTheme(LaucherApplication.getInstance(), "101"));
		ThemeLocalDownloadActivity a = Robolectric.buildActivity(ThemeLocalDownloadActivity.class).setup().get();
		layout(a);
		GridView grid = a.findViewById(R.id.grid_theme_local_item);
		assertEquals(4, grid.getChildCount());
		View first = grid.getChildAt(0), second = grid.getChildAt(1), pad = grid.getChildAt(3);
		// the empty cell that evens the rows, taken again for a theme, shows its preview
		assertEquals(View.INVISIBLE, pad.findViewById(R.id.img_main).getVisibility());
		// Asking the adapter for position 2 with the pad cell as the view to reuse must make its
		// preview image visible again.
		grid.getAdapter().getView(2, pad, grid);
		assertEquals(View.VISIBLE, pad.findViewById(R.id.img_main).getVisibility());
		assertNotNull(((ImageView) first.findViewById(R.id.img_main)).getDrawable());
		assertEquals(View.VISIBLE, first.findViewById(R.id.btn_using_theme).getVisibility());
		assertEquals(View.INVISIBLE, first.findViewById(R.id.btn_use_theme).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.btn_use_theme).getVisibility());

		first.performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals("101", detail.getStringExtra(ThemeActivity.themeIdKey));
		ThemeDetailActivity d = Robolectric.buildActivity(ThemeDetailActivity.class, detail).setup().get();
		// The detail screen opened from the grid shows the local record's download count.
		assertEquals("" + tm.getThemeInfo("101").downloadCount, text(d, R.id.theme_download_num));

		// Using the second theme applies 102 and finishes the grid screen.
		second.findViewById(R.id.btn_use_theme).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("102", tm.getCurrentThemeId());
		assertTrue(a.isFinishing());
	}

	@Test
	public void appliedThemeChangesHomeIconsOnResume() {
		Launcher before = HomeTest.start();
		// The home's controller is kept so it can be paused and resumed after the theme is
		// applied.
		ActivityController<Launcher> c = HomeTest.running.get(0);
		// The built-in icon is read before the install, so its pixel can be compared with the
		// themed one and checked again after the switch.
		Bitmap builtIn = tm.getThemeBitmap(R.drawable.app_theme);
		install("102");
		assertTrue(tm.applyTheme(before, "102"));
		c.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// Resuming after the theme changed must give a new Launcher instance, not the one that was
		// running.
		assertNotSame(before, c.get());
		int themed = BitmapFactory.decodeFile(StorageUtils.getThemeDir() + "/102/app_theme.png").getPixel(0, 0);
		assertNotEquals(builtIn.getPixel(0, 0), themed);
		// A new ThemeWidget's icon must carry the pixel of the theme's app_theme.png, which
		// differs from the built-in icon.
		assertEquals(themed, new ThemeWidget(c.get(), new AppInfo()).item.icon.getPixel(0, 0));

		// switchTheme clears the current theme id and brings back the built-in icon.
		tm.switchTheme();
		assertNull(tm.getCurrentThemeId());
		assertEquals(builtIn.getPixel(0, 0), tm.getThemeBitmap(R.drawable.app_theme).getPixel(0, 0));
	}
}
