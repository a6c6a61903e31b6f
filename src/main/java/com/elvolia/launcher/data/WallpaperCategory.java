package com.elvolia.launcher.data;

/** One online wallpaper category. */
public class WallpaperCategory {
    public String categoryId, picture, amount, categoryName;
}
