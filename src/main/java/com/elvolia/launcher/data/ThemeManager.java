/*
 * Theme lookups try the in-memory online map first, then the installed theme.json. importTheme
 * unpacks a .theme zip and stamps the known online version, download count and URL into its
 * theme.json. applyTheme stores the id only when that record reads back. getThemeBitmap then
 * resolves drawables against the applied folder by entry name, falling back to app resources.
 */
package com.elvolia.launcher.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvolia.launcher.Analytics;
import com.elvolia.launcher.LaucherApplication;
import com.elvolia.launcher.Launcher;
import com.elvolia.launcher.PrefUtils;
import com.elvolia.launcher.StorageUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Online theme records by id, and the installed themes: each one unzipped into StorageUtils.getThemeDir()/<id>/,
 * its record kept in that folder's theme.json. The applied theme's id is kept in prefs.
 */
public class ThemeManager {
	private static final String KEY_CURRENT = "current_theme_id";
	private static ThemeManager instance = new ThemeManager();
	/**
	 * Filled only through put and lost with the process.
	 */
	private HashMap<String, ThemeInfo2> online = new HashMap<String, ThemeInfo2>();

	public static ThemeManager getInstance() {
		return instance;
	}

	public void put(String id, ThemeInfo2 theme) {
		online.put(id, theme);
	}

	public ThemeInfo2 getTheme(String id) {
		ThemeInfo2 t = online.get(id);
		// The online record wins, so a theme known online comes back with URLs rather than local
		// preview and screenshot paths.
		return t != null ? t : getThemeInfo(id);
	}

	private File dir(String id) {
		return new File(StorageUtils.getThemeDir() + File.separator + id);
	}

	/** Unzips a .theme file into the theme's folder; the record keeps the version, download count and URL known now. */
	public void importTheme(String path, String id) {
		// Read before extraction; for a theme neither online nor installed it is null and the
		// zip's theme.json is kept as is.
		ThemeInfo2 known = getTheme(id);
		File dir = dir(id);
		dir.mkdirs();
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(path));
			byte[] buf = new byte[8192];
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				if (e.isDirectory()) continue;
				// Entry paths are dropped, so "img/a/x.png" lands as dir/x.png, and same-named
				// entries in different zip folders overwrite each other.
				OutputStream out = new FileOutputStream(new File(dir, new File(e.getName()).getName()));
				// read returns -1 at the end of the current entry, which ends this copy loop.
				for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
				out.close();
			}
			in.close();
			// The zip must contain theme.json; otherwise reading throws and is caught, leaving the
			// extracted files without a rewritten record.
			File json = new File(dir, "theme.json");
			JSONObject o = new JSONObject(new String(Files.readAllBytes(json.toPath()), "UTF-8"));
			if (known != null) {
				o.put("version", known.version).put("downloadCount", known.downloadCount).put("downloadUrl", known.downloadUrl);
			}
			Files.write(json.toPath(), o.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The installed record, or null. */
	public ThemeInfo2 getThemeInfo(String id) {
		File dir = dir(id);
		try {
			// Any failure, such as a missing folder, missing file or bad JSON, makes this return
			// null.
			JSONObject o = new JSONObject(new String(Files.readAllBytes(new File(dir, "theme.json").toPath()), "UTF-8"));
			ThemeInfo2 t = new ThemeInfo2();
			t.id = id;
			t.name = o.optString("name");
			t.description = o.optString("description");
			t.version = o.optString("version");
			t.size = o.optString("size");
			t.downloadCount = o.optInt("downloadCount");
			// The null default keeps an absent URL null rather than "".
			t.downloadUrl = o.optString("downloadUrl", null);
			File preview = new File(dir, "preview.png");
			if (preview.exists()) t.previewPath = preview.getPath();
			// Screenshots are counted from 1 up to the first missing number: files 1, 2 and 4 give
			// two paths.
			for (int i = 1; new File(dir, "screenshot_" + i + ".png").exists(); i++) {
				t.screenshotPaths.add(new File(dir, "screenshot_" + i + ".png").getPath());
			}
			return t;
		} catch (Exception e) {
			return null;
		}
	}

	public ArrayList<ThemeInfo2> getLocalThemes() {
		ArrayList<ThemeInfo2> list = new ArrayList<ThemeInfo2>();
		String[] ids = new File(StorageUtils.getThemeDir()).list();
		if (ids == null) return list;
		// Sorting by folder name keeps the list order stable between calls.
		Arrays.sort(ids);
		for (String id : ids) {
			// Plain files and folders without a readable theme.json are skipped.
			ThemeInfo2 t = dir(id).isDirectory() ? getThemeInfo(id) : null;
			if (t != null) list.add(t);
		}
		return list;
	}

	public boolean applyTheme(Context context, String id) {
		// Only installed themes can be applied; a theme known only online returns false.
		if (getThemeInfo(id) == null) return false;
		PrefUtils.putString(context, KEY_CURRENT, id);
		Analytics.logEvent(Analytics.THEME_APPLY, id);
		return true;
	}

	public String getCurrentThemeId() {
		return PrefUtils.getString(LaucherApplication.getInstance(), KEY_CURRENT, null);
	}

	/** Back to the built-in theme; the home recreates itself on ACTION_RESET. */
	public void switchTheme() {
		LaucherApplication app = LaucherApplication.getInstance();
		PrefUtils.putString(app, KEY_CURRENT, null);
		app.sendBroadcast(new Intent(Launcher.ACTION_RESET));
	}

	/** The applied theme's PNG named after the drawable's entry name, else the drawable. */
	public Bitmap getThemeBitmap(int resId) {
		String id = getCurrentThemeId();
		if (id != null) {
			// A drawable whose entry name is "ic_dock" is looked up as ic_dock.png in the applied
			// theme's folder.
			File f = new File(dir(id), LaucherApplication.getInstance().getResources().getResourceEntryName(resId) + ".png");
			if (f.exists()) return BitmapFactory.decodeFile(f.getPath());
		}
		return getBitmap(resId);
	}

	public Bitmap getBitmap(int resId) {
		return BitmapFactory.decodeResource(LaucherApplication.getInstance().getResources(), resId);
	}

	/** The applied theme's installed version, or null. */
	public String getLocalVersion() {
		ThemeInfo2 t = getThemeInfo(getCurrentThemeId());
		return t != null ? t.version : null;
	}
}
