/*
 * A home-screen folder: its title, its apps in order, and its grid position, which defaults to -1.
 */
package com.elvolia.launcher.data;

import java.util.ArrayList;

public class FolderInfo {
	public String title;
	public ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
	public int screen = -1, cellX = -1, cellY = -1;
}
