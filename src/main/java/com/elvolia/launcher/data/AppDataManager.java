/*
 * Builds the home screen's item list. It queries launchable activities of other packages, skips
 * hidden ones, and either creates a first layout or replays the saved JSON layout against the
 * installed apps. installed is a map from which each placed app is removed, so whatever remains at
 * the end is appended without a saved position. loadItems also replaces the apps, otherApps,
 * firstLoad and categoryCount state that the getters report, and addApp and removeApp adjust the
 * two lists between loads. saveLayout writes back the same JSON shape that loadItems reads.
 */
package com.elvolia.launcher.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.elvolia.launcher.AppConfig;
import com.elvolia.launcher.LaucherApplication;
import com.elvolia.launcher.PrefUtils;
import com.elvolia.launcher.iphonex.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Launchable apps merged with the saved home layout (JSON in prefs, KEY_LAYOUT). */
public class AppDataManager {
	private static final String KEY_LAYOUT = "home_layout";
	/**
	 * Kind value that marks a folder in the saved JSON; every other kind is an AppInfo type.
	 */
	private static final int KIND_FOLDER = -1;
	/**
	 * Read as TILE_TITLES[type - 1] while type runs from TYPE_THEME to TYPE_WEATHER, so that range
	 * must line up with these five titles in this order.
	 */
	private static final int[] TILE_TITLES = { R.string.tile_theme, R.string.tile_setting,
			R.string.tile_market, R.string.tile_playstore, R.string.tile_weather };
	private static AppDataManager instance = new AppDataManager();

	/**
	 * Every visible launchable app from the last loadItems, plus any passed to addApp.
	 */
	private ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
	/**
	 * App items standing alone in the last loaded list, not those inside folders, plus any passed
	 * to addApp.
	 */
	private ArrayList<AppInfo> otherApps = new ArrayList<AppInfo>();
	private boolean firstLoad;
	/**
	 * Number of folders in the last loaded list.
	 */
	private int categoryCount;

	public static AppDataManager getInstance() {
		return instance;
	}

	public ArrayList<Object> loadItems(Context ctx) {
		String saved = PrefUtils.getString(ctx, KEY_LAYOUT, null);
		// Only a missing preference counts as a first load; a saved empty array is replayed as an
		// empty layout.
		firstLoad = saved == null;
		// Keyed by flattened component name in query order, so each app can be claimed only once,
		// and the leftovers keep query order.
		LinkedHashMap<String, AppInfo> installed = new LinkedHashMap<String, AppInfo>();
		LinkedHashMap<Integer, ArrayList<AppInfo>> categories = new LinkedHashMap<Integer, ArrayList<AppInfo>>();
		for (ResolveInfo ri : resolve(ctx, null)) {
			AppInfo app = toApp(ctx, ri);
			if (HiddenAppManager.getInstance().isHidden(app.componentName)) {
				continue;
			}
			installed.put(app.componentName.flattenToString(), app);
			// Before Android O the category is not read, and -1 equals CATEGORY_UNDEFINED, so no
			// app is grouped on those versions.
			int cat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? ri.activityInfo.applicationInfo.category : -1;
			if (cat != ApplicationInfo.CATEGORY_UNDEFINED) {
				if (!categories.containsKey(cat)) {
					categories.put(cat, new ArrayList<AppInfo>());
				}
				categories.get(cat).add(app);
			}
		}
		// Taken before any app moves into a folder, so getTotalAppCount counts foldered apps too.
		apps = new ArrayList<AppInfo>(installed.values());
		ArrayList<Object> items = new ArrayList<Object>();
		if (firstLoad) {
			// A fresh layout starts with one tile per special type, in type order, followed by one
			// folder for each category that has two or more apps. Apps of single-app categories
			// stay loose.
			for (int type = AppInfo.TYPE_THEME; type <= AppInfo.TYPE_WEATHER; type++) {
				AppInfo tile = new AppInfo();
				tile.type = type;
				tile.title = ctx.getString(TILE_TITLES[type - 1]);
				items.add(tile);
			}
			for (int cat : categories.keySet()) {
				ArrayList<AppInfo> members = categories.get(cat);
				if (members.size() >= 2) {
					FolderInfo folder = new FolderInfo();
					// String.valueOf turns a null category title into the text "null".
					folder.title = String.valueOf(ApplicationInfo.getCategoryTitle(ctx, cat));
					for (AppInfo app : members) {
						// Removing each member from installed keeps it from also being appended
						// loose at the end.
						folder.apps.add(installed.remove(app.componentName.flattenToString()));
					}
					items.add(folder);
				}
			}
		} else {
			// A JSONException, such as a missing cellX or isDock, stops the replay at that entry.
			// Items already added are kept, and all still-unclaimed apps are appended afterwards.
			try {
				JSONArray array = new JSONArray(saved);
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					int kind = o.getInt("kind");
					if (kind == KIND_FOLDER) {
						FolderInfo folder = new FolderInfo();
						folder.title = o.optString("title");
						folder.screen = o.getInt("screen");
						folder.cellX = o.getInt("cellX");
						folder.cellY = o.getInt("cellY");
						JSONArray members = o.getJSONArray("apps");
						for (int j = 0; j < members.length(); j++) {
							// Members that are no longer installed, are now hidden, or were
							// already claimed come back as null and are skipped. A folder left
							// with no members is dropped.
							AppInfo app = installed.remove(members.getString(j));
							if (app != null) {
								folder.apps.add(app);
							}
						}
						if (folder.apps.size() > 0) {
							items.add(folder);
						}
						continue;
					}
					AppInfo app;
					if (kind == AppInfo.TYPE_APP) {
						// An app whose component is gone, hidden, or listed twice gets null here
						// and is left out of the layout.
						app = installed.remove(o.getString("component"));
						if (app == null) {
							continue;
						}
					} else {
						// Any other kind is a tile, rebuilt from its saved title and optional
						// package.
						app = new AppInfo();
						app.type = kind;
						app.title = o.optString("title");
						app.packageName = o.optString("pkg", null);
					}
					app.screen = o.getInt("screen");
					app.cellX = o.getInt("cellX");
					app.cellY = o.getInt("cellY");
					app.isDock = o.getBoolean("isDock");
					items.add(app);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Apps the layout did not claim, such as newly installed ones, go after the layout without
		// any position set here.
		items.addAll(installed.values());
		otherApps = new ArrayList<AppInfo>();
		categoryCount = 0;
		// Counts folders and collects loose app items; tiles match neither case.
		for (Object o : items) {
			if (o instanceof FolderInfo) {
				categoryCount++;
			} else if (((AppInfo) o).type == AppInfo.TYPE_APP) {
				otherApps.add((AppInfo) o);
			}
		}
		// The reset flag is cleared as soon as it is seen, so only this one load sets screen,
		// cellX and cellY to -1.
		if (LaucherApplication.getInstance().isNeedReset()) {
			LaucherApplication.getInstance().setNeedReset(false);
			// the pages re-flow on the new grid; the dock keeps its apps
			for (Object o : items) {
				if (o instanceof FolderInfo) {
					((FolderInfo) o).screen = ((FolderInfo) o).cellX = ((FolderInfo) o).cellY = -1;
				} else if (!((AppInfo) o).isDock) {
					((AppInfo) o).screen = ((AppInfo) o).cellX = ((AppInfo) o).cellY = -1;
				}
			}
		}
		return items;
	}

	/**
	 * Writes every item in list order. Folders store their members' component names, and
	 * everything else stores type, title, package, position, dock flag and component when present.
	 * JSONObject.put with a null title or package leaves that key out, which loadItems reads back
	 * as an empty title and a null package. If a JSONException occurs, the array built so far is
	 * still saved.
	 */
	public void saveLayout(Context ctx, List<Object> items) {
		JSONArray array = new JSONArray();
		try {
			for (Object item : items) {
				JSONObject o = new JSONObject();
				if (item instanceof FolderInfo) {
					FolderInfo folder = (FolderInfo) item;
					JSONArray members = new JSONArray();
					for (AppInfo app : folder.apps) {
						members.put(app.componentName.flattenToString());
					}
					// Folders are always saved with isDock set to false.
					o.put("kind", KIND_FOLDER).put("title", folder.title).put("apps", members)
							.put("screen", folder.screen).put("cellX", folder.cellX)
							.put("cellY", folder.cellY).put("isDock", false);
				} else {
					AppInfo app = (AppInfo) item;
					o.put("kind", app.type).put("title", app.title).put("pkg", app.packageName)
							.put("screen", app.screen).put("cellX", app.cellX)
							.put("cellY", app.cellY).put("isDock", app.isDock);
					if (app.componentName != null) {
						o.put("component", app.componentName.flattenToString());
					}
				}
				array.put(o);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PrefUtils.putString(ctx, KEY_LAYOUT, array.toString());
	}

	public boolean isFirstLoad() {
		return firstLoad;
	}

	public int getCategoryCount() {
		return categoryCount;
	}

	public ArrayList<AppInfo> getOtherApps() {
		return otherApps;
	}

	public int getTotalAppCount() {
		return apps.size();
	}

	/** The launchable apps of pkg, or of every package but ours when pkg is null. */
	public ArrayList<AppInfo> loadApps(Context ctx, String pkg) {
		ArrayList<AppInfo> result = new ArrayList<AppInfo>();
		for (ResolveInfo ri : resolve(ctx, pkg)) {
			result.add(toApp(ctx, ri));
		}
		return result;
	}

	/**
	 * The same object goes into both lists, so removeApp can later take it out of both.
	 */
	public void addApp(AppInfo app) {
		apps.add(app);
		otherApps.add(app);
	}

	/**
	 * Walks backwards so that removing an entry does not skip the one after it. Every activity of
	 * pkg is removed, and each removed object is also taken out of otherApps.
	 */
	public void removeApp(String pkg) {
		for (int i = apps.size() - 1; i >= 0; i--) {
			if (pkg.equals(apps.get(i).packageName)) {
				otherApps.remove(apps.remove(i));
			}
		}
	}

	public boolean isInstalled(String pkg) {
		return PrefUtils.isInstalled(LaucherApplication.getInstance(), pkg);
	}

	/** Every launchable app but ours, hidden ones too. */
	public ArrayList<AppInfo> getAllApps() {
		return loadApps(LaucherApplication.getInstance(), null);
	}

	/** Launchable activities (of pkg, or of every package but ours when pkg is null). */
	private List<ResolveInfo> resolve(Context ctx, String pkg) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(pkg);
		List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent, 0);
		// The package-wide query excludes whatever LauncherPackage.getName returns; a query for a
		// given pkg keeps all of its activities.
		if (pkg == null) {
			// Backwards again, so removals do not shift entries still to be checked.
			for (int i = list.size() - 1; i >= 0; i--) {
				if (list.get(i).activityInfo.packageName.equals(LauncherPackage.getName())) {
					list.remove(i);
				}
			}
		}
		return list;
	}

	private AppInfo toApp(Context ctx, ResolveInfo ri) {
		PackageManager pm = ctx.getPackageManager();
		AppInfo app = new AppInfo();
		app.packageName = ri.activityInfo.packageName;
		app.activityName = ri.activityInfo.name;
		app.componentName = new ComponentName(app.packageName, app.activityName);
		app.title = String.valueOf(ri.loadLabel(pm));
		Drawable d = ri.loadIcon(pm);
		// Each icon is drawn into a new square bitmap sized by the current icon setting, so a
		// changed setting only takes effect on the next load.
		app.icon = Bitmap.createBitmap(AppConfig.getIconWidth(), AppConfig.getIconHeight(), Bitmap.Config.ARGB_8888);
		// The bounds stretch the drawable over the whole bitmap, whatever its own shape.
		d.setBounds(0, 0, app.icon.getWidth(), app.icon.getHeight());
		d.draw(new Canvas(app.icon));
		return app;
	}
}
