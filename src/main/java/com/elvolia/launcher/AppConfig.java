/*
 * Caches the screen size and density from the context given to init, and converts dp to pixels
 * with the cached density. init must run first: before it, the sizes read 0, dpToPx returns 0 for
 * any input, and getIconWidth has no context for its preference lookup.
 */
package com.elvolia.launcher;

import android.content.Context;
import android.util.DisplayMetrics;

public class AppConfig {

	public static final int SIZE_SMALL = 0;
	public static final int SIZE_MIDDLE = 1;
	public static final int SIZE_BIG = 2;
	public static final int DEFAULT_PAGE_APP_ROW = 5;
	public static final int DEFAULT_PAGE_APP_COLUMN = 4;
	public static final int DEFAULT_DOCK_APP_COLUMN = 4;

	private static Context context;
	private static int screenWidth, screenHeight, statusBarHeight;
	private static float density;

	public static void init(Context ctx) {
		context = ctx;
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		density = dm.density;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static int dpToPx(float dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel. For example, 20 dp at density
		// 2.75 is 55.0, plus 0.5 gives 55.5, which becomes 55 px.
		return (int) (dp * density + 0.5f);
	}

	public static int dpToPx(Context ctx, float dp) {
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getIconWidth() {
		int size = PrefUtils.getInt(context, DisplaySettingsActivity.KEY_ICON_SIZE, SIZE_MIDDLE);
		// Maps the saved icon-size setting to 48, 56 or 64 dp. Any value other than SIZE_SMALL or
		// SIZE_BIG, the default SIZE_MIDDLE included, gives 56 dp.
		return dpToPx(size == SIZE_SMALL ? 48 : size == SIZE_BIG ? 64 : 56);
	}

	public static int getIconHeight() {
		// Icons are square, so the height is the same as the width.
		return getIconWidth();
	}

	public static void setStatusBarHeight(int height) {
		statusBarHeight = height;
	}
}
