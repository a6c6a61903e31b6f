package com.elvolia.launcher.data;

/** One wallpaper of a category: its id, full-size and thumbnail URLs. */
public class WallpaperItem {
    public String imageId, url, smallUrl;
}
