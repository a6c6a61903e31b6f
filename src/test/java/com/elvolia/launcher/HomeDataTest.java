/*
 * Robolectric tests of the launcher's data side. install registers launchable packages with the
 * shadow package manager, and the tests read what AppDataManager.loadItems returns for them. They
 * check that a saved layout comes back with the same cells and the first-load flag cleared, that
 * hidden apps and the launcher's own package stay off the home items, that a category folder forms
 * only for two or more apps, and that a reset request leads to one reload with unplaced items.
 * They also check how NotificationCounter sends or only stores badge counts. The cells helper
 * turns items into strings so whole layouts can be compared.
 */
package com.elvolia.launcher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elvolia.launcher.data.AppDataManager;
import com.elvolia.launcher.data.AppInfo;
import com.elvolia.launcher.data.FolderInfo;
import com.elvolia.launcher.data.HiddenAppManager;
import com.elvolia.launcher.data.NotificationCounter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeDataTest {
	private Context ctx;
	private AppDataManager dm = AppDataManager.getInstance();

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
	}

	private void install(String pkg, int category) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		// -1 is ApplicationInfo.CATEGORY_UNDEFINED.
		pi.applicationInfo.category = category;
		shadowOf(ctx.getPackageManager()).installPackage(pi);
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(cn);
		// A MAIN/LAUNCHER filter on the package's one activity makes it count as a launchable app.
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(cn, f);
	}

	private static AppInfo find(List<?> items, String pkg) {
		for (Object o : items) {
			if (o instanceof AppInfo && pkg.equals(((AppInfo) o).packageName)) {
				return (AppInfo) o;
			}
		}
		return null;
	}

	private static List<String> cells(List<Object> items) {
		List<String> r = new ArrayList<String>();
		for (Object o : items) {
			if (o instanceof FolderInfo) {
				FolderInfo f = (FolderInfo) o;
				// A folder titled Games holding two apps on screen 1 at cell (0, 0) gives
				// FGames2:1,0,0.
				r.add("F" + f.title + f.apps.size() + ":" + f.screen + "," + f.cellX + "," + f.cellY);
			} else {
				AppInfo a = (AppInfo) o;
				// For apps: type, package, slot and dock flag run together.
				r.add(a.type + a.packageName + ":" + a.screen + "," + a.cellX + "," + a.cellY + a.isDock);
			}
		}
		return r;
	}

	/** Places everything, saves, reloads: same cells; a new app comes back unplaced. */
	private ArrayList<Object> placeAndSave() {
		ArrayList<Object> items = dm.loadItems(ctx);
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) instanceof FolderInfo) {
				FolderInfo f = (FolderInfo) items.get(i);
				// Folders go on screen 1 and apps on screen 0, four to a row by list index (i = 5
				// gives cell 1,1); only item 0 goes to the dock.
				f.screen = 1; f.cellX = i % 4; f.cellY = i / 4;
			} else {
				AppInfo a = (AppInfo) items.get(i);
				a.screen = 0; a.cellX = i % 4; a.cellY = i / 4; a.isDock = i == 0;
			}
		}
		dm.saveLayout(ctx, items);
		return items;
	}

	@Test
	public void layoutRestoredWithSameCells_newAppUnplaced() {
		install("com.test.a", ApplicationInfo.CATEGORY_GAME);
		install("com.test.b", ApplicationInfo.CATEGORY_GAME);
		install("com.test.c", -1);
		ArrayList<Object> saved = placeAndSave();
		// The flag is still true after the load and save in placeAndSave, and turns false on the
		// next load.
		assertTrue(dm.isFirstLoad());
		int tiles = 0;
		for (Object o : saved) {
			if (o instanceof AppInfo && ((AppInfo) o).type != AppInfo.TYPE_APP) tiles++;
		}
		// Besides the apps, the loaded items hold five tiles of other types.
		assertEquals(5, tiles);

		install("com.test.d", -1);
		ArrayList<Object> again = dm.loadItems(ctx);
		assertFalse(dm.isFirstLoad());
		AppInfo d = find(again, "com.test.d");
		// The package installed after saving comes back with no slot.
		assertEquals(-1, d.cellX);
		again.remove(d);
		// Once it is removed, every other item keeps exactly its saved slot.
		assertEquals(cells(saved), cells(again));
	}

	@Test
	public void hiddenAppsOnlyInAllApps_ownPackageNowhere() {
		install("com.test.a", -1);
		install("com.test.b", -1);
		AppInfo a = find(dm.getAllApps(), "com.test.a");
		HiddenAppManager.getInstance().hide(a);
		ArrayList<Object> items = dm.loadItems(ctx);
		assertNull(find(items, "com.test.a"));
		assertNotNull(find(items, "com.test.b"));
		assertNotNull(find(dm.getAllApps(), "com.test.a"));
		// The launcher's own package is in neither list.
		assertNull(find(dm.getAllApps(), ctx.getPackageName()));
		assertNull(find(items, ctx.getPackageName()));
		HiddenAppManager.getInstance().unhide(a);
		assertNotNull(find(dm.loadItems(ctx), "com.test.a"));
	}

	@Test
	public void categoryFolderOnlyForTwoOrMoreApps() {
		install("com.test.g1", ApplicationInfo.CATEGORY_GAME);
		install("com.test.g2", ApplicationInfo.CATEGORY_GAME);
		install("com.test.m", ApplicationInfo.CATEGORY_AUDIO);
		ArrayList<Object> items = dm.loadItems(ctx);
		List<FolderInfo> folders = new ArrayList<FolderInfo>();
		for (Object o : items) {
			if (o instanceof FolderInfo) folders.add((FolderInfo) o);
		}
		assertEquals(1, folders.size());
		// com.test.m is the only audio app, so no folder is made for it; it stays a plain item and
		// appears in getOtherApps.
		assertEquals(1, dm.getCategoryCount());
		assertEquals(String.valueOf(ApplicationInfo.getCategoryTitle(ctx, ApplicationInfo.CATEGORY_GAME)), folders.get(0).title);
		assertEquals(2, folders.get(0).apps.size());
		assertNull(find(items, "com.test.g1"));
		assertNotNull(find(items, "com.test.m"));
		assertNotNull(find(dm.getOtherApps(), "com.test.m"));
		assertNull(find(dm.getOtherApps(), "com.test.g1"));
	}

	@Test
	public void needResetReflowsOnceInSavedOrder() {
		install("com.test.a", ApplicationInfo.CATEGORY_GAME);
		install("com.test.b", ApplicationInfo.CATEGORY_GAME);
		install("com.test.c", -1);
		ArrayList<Object> saved = placeAndSave();
		// One load uses up the reset request: the flag clears, and items come back in their saved
		// order with only the docked item 0 still placed.
		LaucherApplication.getInstance().setNeedReset(true);
		ArrayList<Object> reset = dm.loadItems(ctx);
		assertFalse(LaucherApplication.getInstance().isNeedReset());
		assertEquals(saved.size(), reset.size());
		for (int i = 0; i < reset.size(); i++) {
			Object o = reset.get(i);
			assertEquals(saved.get(i).getClass(), o.getClass());
			// item 0, in the dock, keeps its place
			assertEquals(i == 0 ? 0 : -1, o instanceof FolderInfo ? ((FolderInfo) o).cellX : ((AppInfo) o).cellX);
			if (o instanceof AppInfo) {
				assertEquals(((AppInfo) saved.get(i)).type, ((AppInfo) o).type);
				assertEquals(((AppInfo) saved.get(i)).packageName, ((AppInfo) o).packageName);
			}
		}
		// The reset load left the saved layout alone, so the next load returns the saved cells.
		assertEquals(cells(saved), cells(dm.loadItems(ctx)));
	}

	@Test
	public void postCountSendsBadge_refreshOnlyStores() {
		final List<Message> got = new ArrayList<Message>();
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// A copy is kept because the looper recycles the message once handleMessage
				// returns.
				got.add(Message.obtain(msg));
			}
		};
		NotificationCounter nc = NotificationCounter.getInstance();
		nc.register(ctx, h, 42);
		nc.refreshCount(3, "com.test.x");
		nc.postCount(5, "com.test.y");
		shadowOf(Looper.getMainLooper()).idle();
		// Only postCount sends a message; refreshCount just stores its count, as both reads below
		// show.
		assertEquals(1, got.size());
		assertEquals(42, got.get(0).what);
		NotificationCounter.Badge b = (NotificationCounter.Badge) got.get(0).obj;
		assertEquals("com.test.y", b.pkg);
		assertEquals(5, b.count);
		assertEquals(3, nc.getCount("com.test.x"));
		assertEquals(5, nc.getCount("com.test.y"));
	}
}
