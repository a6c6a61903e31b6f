package com.elvolia.launcher.data;

import java.util.ArrayList;

/** A theme: the online record from the theme list, or the installed one that ThemeManager reads back. */
public class ThemeInfo2 {
	public String id, name, description, version, size;
	public int likeCount, downloadCount;
	public String bannerUrl, showUrl, downloadUrl, previewUrl, previewPath, localPath;
	public ArrayList<String> screenshotUrls = new ArrayList<String>();
	public ArrayList<String> screenshotPaths = new ArrayList<String>();
}
