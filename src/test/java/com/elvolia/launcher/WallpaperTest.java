/*
 * Robolectric tests of the wallpaper screens: the built-in grid and its preview, the online
 * category list, a category's picture rows, and the online preview that loads a small picture
 * first and then the full one. Online tests start TestServer's content server or point the app at
 * a local reply server. layout gives the screen a 1080 by 1920 pixel window so list rows exist.
 * shown and scrollToEnd wait for pictures before asking for the next page. The system wallpaper is
 * read back through the shadow WallpaperManager.
 */
package com.elvolia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvolia.launcher.data.WallpaperItem;
import com.elvolia.launcher.iphonex.R;
import com.elvolia.launcher.widget.RefreshableView;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

	/**
	 * Base address of the server's city pictures; for example IMG + "4.png" is the fourth picture.
	 */
	private static final String IMG = TestServer.BASE + "/img/wallpapers/city/";

	private static void layout(Activity a) {
		View root = a.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		// An exact 1080 by 1920 measure and layout of the decor view is needed before the lists
		// create their child rows.
		root.layout(0, 0, 1080, 1920);
	}

	private static int count(ListView l) {
		// A list with no adapter yet counts as 0, so waitFor can poll before the first page has
		// arrived.
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount();
	}

	/** Each ImageView with that id in the list's rows shows a loaded picture, not the placeholder resource. */
	private static boolean shown(ListView l, int id) {
		for (int i = 0; i < l.getChildCount(); i++) {
			ImageView v = (ImageView) l.getChildAt(i).findViewById(id);
			// mResource is ImageView's private field, non-zero while the image was set from a
			// resource id. A tagged view still showing one is still on its placeholder; untagged
			// views are empty slots and are skipped.
			if (v != null && v.getTag() != null && (int) ReflectionHelpers.getField(v, "mResource") != 0) {
				return false;
			}
		}
		return true;
	}

	/** Lays the list out, lets its pictures arrive, then stops a scroll on its last row: the page comes in
	 * on the main thread, where the adapter reads the list. */
	private static void scrollToEnd(Activity a, final ListView l) {
		layout(a);
		// All three picture columns must have loaded before the scroll stops; the scroll listener
		// is then read by reflection from the list's private mOnScrollListener field.
		assertTrue(TestServer.waitFor(() -> shown(l, R.id.img_main) && shown(l, R.id.img_main_1) && shown(l, R.id.img_main_2)));
		((AbsListView.OnScrollListener) ReflectionHelpers.getField(l, "mOnScrollListener"))
				.onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static void pull(View v, int dy) {
		// Events are 1 ms apart at x = 100: DOWN at y = 10, then two MOVEs and the UP at 10 + dy,
		// so dy = 20 is a short pull and dy = 300 a long one.
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < actions.length; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, actions[i], 100, 10 + (i == 0 ? 0 : dy), 0));
		}
	}

	/**
	 * Returns null until a system wallpaper has been set, which the tests use as the state before
	 * Set is pressed.
	 */
	private static Bitmap systemWallpaper() {
		WallpaperManager wm = WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
		return shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM);
	}

	@Test
	public void builtInGridPreviewSetAndOtherChooser() {
		WallpaperActivity a = Robolectric.buildActivity(WallpaperActivity.class).setup().get();
		ViewGroup grid = (ViewGroup) a.findViewById(R.id.wallpaper_grid);
		assertEquals(4, grid.getChildCount());
		// Cell index 1 opens the preview for "wallpaper_2".
		grid.getChildAt(1).findViewById(R.id.icon).performClick();
		Intent preview = shadowOf(a).getNextStartedActivity();
		assertEquals(WallpaperPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals("wallpaper_2", preview.getStringExtra(WallpaperPreviewActivity.PIC_ID_KEY));

		WallpaperPreviewActivity p = Robolectric.buildActivity(WallpaperPreviewActivity.class, preview).setup().get();
		assertNotNull(((ImageView) p.findViewById(R.id.pic)).getDrawable());
		assertNull(systemWallpaper());
		// Set stores a system wallpaper the test expects to be 270 pixels wide and closes the
		// preview.
		p.findViewById(R.id.btn_set).performClick();
		assertTrue(p.isFinishing());
		assertEquals(270, systemWallpaper().getWidth());

		// The other-wallpaper row opens a chooser wrapping an ACTION_SET_WALLPAPER intent.
		a.findViewById(R.id.other_wallpaper).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void onlineCategoriesPageMoreAndPullToRefresh() throws Exception {
		TestServer.start();
		WallpaperActivityOnline a = Robolectric.buildActivity(WallpaperActivityOnline.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.wallpaper_listview);
		assertTrue(TestServer.waitFor(() -> count(list) == 4));
		layout(a);
		View row = list.getChildAt(0);
		// The first category is "Abstract", with an amount of 3.
		assertEquals("Abstract", ((TextView) row.findViewById(R.id.txt_cat_name)).getText().toString());
		assertEquals("3", ((TextView) row.findViewById(R.id.txt_cat_amount)).getText().toString());
		assertTrue(TestServer.waitFor(() -> shown(list, R.id.img_main)));
		assertNotNull(((ImageView) row.findViewById(R.id.img_main)).getDrawable());

		scrollToEnd(a, list);
		// After the worker threads end, the count is still 4, because the next page reaches the
		// adapter only on the main looper; it then becomes 5.
		TestServer.joinWorkers(WallpaperActivityOnline.class);
		assertEquals(4, count(list));
		assertTrue(TestServer.waitFor(() -> count(list) == 5));

		RefreshableView refresh = (RefreshableView) a.findViewById(R.id.refreshable_view);
		final TextView header = (TextView) refresh.getChildAt(0);
		layout(a);
		assertTrue(TestServer.waitFor(() -> shown(list, R.id.img_main)));
		// A 20-pixel pull must not start a refresh: the count stays 5 and the header stays hidden.
		pull(refresh, 20);
		// A condition that never holds makes waitFor run all 200 rounds, about 10 seconds of
		// idling and sleeping, and return false; here it gives any refresh time to start.
		TestServer.waitFor(() -> false);
		assertEquals(5, count(list));
		assertEquals(View.GONE, header.getVisibility());
		// A 300-pixel pull shows the header with the refreshing text; the refresh ends with the
		// first page of 4 and the header hidden again.
		pull(refresh, 300);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals(a.getString(R.string.refreshing), header.getText().toString());
		assertTrue(TestServer.waitFor(() -> count(list) == 4 && header.getVisibility() == View.GONE));

		layout(a);
		list.getChildAt(0).performClick();
		Intent cat = shadowOf(a).getNextStartedActivity();
		// The category id is the lower-case "abstract", while the display name travels under
		// "catName".
		assertEquals("abstract", cat.getStringExtra(WallpaperFallActivity.CAT_ID_KEY));
		assertEquals("Abstract", cat.getStringExtra("catName"));
	}

	@Test
	public void onlineShowsErrorImageWithoutServer() {
		// With the server stopped, the error image shows and the spinner is hidden; the finally
		// block starts the server again for later tests.
		TestServer.stop();
		try {
			WallpaperActivityOnline a = Robolectric.buildActivity(WallpaperActivityOnline.class).setup().get();
			final View error = a.findViewById(R.id.img_connect_error);
			assertTrue(TestServer.waitFor(() -> error.getVisibility() == View.VISIBLE));
			assertEquals(View.INVISIBLE, a.findViewById(R.id.loading_progressbar).getVisibility());
		} finally {
			TestServer.start();
		}
	}

	private static String picId(View row, int img) {
		// Returns the imageId of the WallpaperItem tagged on that picture, or null for an empty
		// slot with no tag.
		WallpaperItem w = (WallpaperItem) row.findViewById(img).getTag();
		return w == null ? null : w.imageId;
	}

	@Test
	public void categoryRowsOfTwoAndThreePagesAndOpensPreview() throws Exception {
		TestServer.start();
		Intent in = new Intent().putExtra(WallpaperFallActivity.CAT_ID_KEY, "city").putExtra("catName", "City");
		// The title comes from the catName extra.
		WallpaperFallActivity a = Robolectric.buildActivity(WallpaperFallActivity.class, in).setup().get();
		assertEquals("City", ((TextView) a.findViewById(R.id.wallpaper_cat_title)).getText().toString());
		final ListView list = (ListView) a.findViewById(R.id.wallpaper_fall_listview);
		// The first page gives 2 rows; stopping the scroll at the end brings in a third row, on
		// the main looper only.
		assertTrue(TestServer.waitFor(() -> count(list) == 2));
		scrollToEnd(a, list);
		TestServer.joinWorkers(WallpaperFallActivity.class);
		assertEquals(2, count(list));
		assertTrue(TestServer.waitFor(() -> count(list) == 3));
		layout(a);
		// Rows alternate between two and three pictures: row 0 has no third view and holds city_1
		// and city_2, row 1 holds city_3 to city_5, and row 2 holds city_6 with its second slot
		// empty.
		View r0 = list.getChildAt(0), r1 = list.getChildAt(1), r2 = list.getChildAt(2);
		assertNull(r0.findViewById(R.id.img_main_3));
		assertEquals("city_1", picId(r0, R.id.img_main_1));
		assertEquals("city_2", picId(r0, R.id.img_main_2));
		assertEquals("city_3", picId(r1, R.id.img_main_1));
		assertEquals("city_5", picId(r1, R.id.img_main_3));
		assertEquals("city_6", picId(r2, R.id.img_main_1));
		assertNull(picId(r2, R.id.img_main_2));

		// The middle picture of row 1 is city_4; both preview URLs point at IMG + "4.png".
		r1.findViewById(R.id.img_main_2).performClick();
		Intent p = shadowOf(a).getNextStartedActivity();
		assertEquals(WallpaperPreviewActivity.class.getName(), p.getComponent().getClassName());
		assertEquals("city_4", p.getStringExtra(WallpaperPreviewActivity.PIC_ID_KEY));
		assertEquals(IMG + "4.png", p.getStringExtra(WallpaperPreviewActivity.PIC_URL_KEY));
		assertEquals(IMG + "4.png", p.getStringExtra(WallpaperPreviewActivity.SMALL_PIC_URL_KEY));

		// two pictures fit the first row: no empty row after it
		in.putExtra(WallpaperFallActivity.CAT_ID_KEY, "animals");
		final ListView two = (ListView) Robolectric.buildActivity(WallpaperFallActivity.class, in).setup().get()
				.findViewById(R.id.wallpaper_fall_listview);
		assertTrue(TestServer.waitFor(() -> count(two) == 1));

		// an empty first page stops the spinner; a reply without the data shows the error image
		for (String reply : new String[] { "{\"data\":\"{\\\"data\\\":[]}\"}", "{\"message\":\"error\"}" }) {
			// Either reply must stop the spinner; only the reply containing "error" shows the
			// error image.
			try (AutoCloseable r = TestServer.replying(reply)) {
				final Activity e = Robolectric.buildActivity(WallpaperFallActivity.class, in).setup().get();
				assertTrue(TestServer.waitFor(() -> e.findViewById(R.id.loading_progressbar).getVisibility() == View.INVISIBLE));
				assertEquals(reply.contains("error"), e.findViewById(R.id.img_connect_error).getVisibility() == View.VISIBLE);
			}
		}
	}

	private static WallpaperPreviewActivity preview(String small, String full) {
		// Every preview here uses the id "city_2"; only the small and full picture URLs vary.
		Intent in = new Intent().putExtra(WallpaperPreviewActivity.PIC_ID_KEY, "city_2")
				.putExtra(WallpaperPreviewActivity.SMALL_PIC_URL_KEY, small).putExtra(WallpaperPreviewActivity.PIC_URL_KEY, full);
		return Robolectric.buildActivity(WallpaperPreviewActivity.class, in).setup().get();
	}

	@Test
	public void onlinePreviewSmallThenFullAndSetOnlyAfterFull() throws Exception {
		TestServer.start();
		// the full image never answers: the small one shows, Set does nothing
		try (ServerSocket silent = new ServerSocket(0)) {
			// The ServerSocket is bound but nothing ever reads from it, so a request for the full
			// picture gets no answer; try-with-resources closes it after the checks.
			final WallpaperPreviewActivity p = preview(IMG + "1.png", "http://127.0.0.1:" + silent.getLocalPort() + "/full.png");
			final ImageView pic = (ImageView) p.findViewById(R.id.pic);
			assertTrue(TestServer.waitFor(() -> pic.getDrawable() != null));
			// Before the full picture has loaded, Set keeps the screen open, stores no wallpaper
			// and leaves the spinner showing.
			p.findViewById(R.id.btn_set).performClick();
			assertFalse(p.isFinishing());
			assertNull(systemWallpaper());
			assertEquals(View.VISIBLE, p.findViewById(R.id.loading_progressbar).getVisibility());
		}

		final WallpaperPreviewActivity p = preview(IMG + "1.png", IMG + "2.png");
		final TextView set = (TextView) p.findViewById(R.id.btn_set);
		// The button switching to the use text marks the full picture as loaded; only then does
		// Set store a wallpaper and finish.
		assertTrue(TestServer.waitFor(() -> set.getText().toString().equals(p.getString(R.string.use))));
		assertEquals(View.INVISIBLE, p.findViewById(R.id.loading_progressbar).getVisibility());
		set.performClick();
		assertTrue(p.isFinishing());
		assertNotNull(systemWallpaper());
	}
}
