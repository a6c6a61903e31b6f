/*
 * Stores the raw JSON of the last fetched wallpaper page in prefs under last_wallpaper_page; each
 * save replaces the one before.
 */
package com.elvolia.launcher.data;

import com.elvolia.launcher.LaucherApplication;
import com.elvolia.launcher.PrefUtils;

/** Keeps the last wallpaper page fetched from the server. */
public class WallpaperRepository {
    private static final WallpaperRepository instance = new WallpaperRepository();

    public static WallpaperRepository getInstance() {
        return instance;
    }

    public void save(String json) {
        PrefUtils.putString(LaucherApplication.getInstance(), "last_wallpaper_page", json);
    }
}
