/*
 * Keeps one process-wide effect type and composes an app icon with a theme layer bitmap, either as
 * a frame behind a shrunken icon or as an overlay on top of it.
 */
package com.elvolia.launcher.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.elvolia.launcher.AppConfig;

public class AppManager {
	private static AppManager instance = new AppManager();
	/**
	 * Static and shared by all callers; it is 0 until setEffectType runs.
	 */
	private static int effectType;

	public static AppManager getInstance() {
		return instance;
	}

	public static void setEffectType(int type) {
		effectType = type;
	}

	public static int getEffectType() {
		return effectType;
	}

	/** overMask false: layer as background, icon scaled inside; true: layer drawn over the icon. */
	public Bitmap composeIcon(Bitmap icon, Bitmap layer, boolean overMask) {
		// With no icon, the result is just the layer scaled to the configured icon size, so layer
		// must not be null here.
		if (icon == null) {
			return Bitmap.createScaledBitmap(layer, AppConfig.getIconWidth(), AppConfig.getIconHeight(), true);
		}
		int w = icon.getWidth(), h = icon.getHeight();
		// The output matches the icon's size; the layer is stretched to fill it in both modes.
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Rect full = new Rect(0, 0, w, h);
		if (overMask) {
			canvas.drawBitmap(icon, null, full, paint);
			canvas.drawBitmap(layer, null, full, paint);
		} else {
			canvas.drawBitmap(layer, null, full, paint);
			// The icon is inset by a sixth on each side, keeping the middle two thirds: for a 96px
			// icon the rect is 16..80.
			canvas.drawBitmap(icon, null, new Rect(w / 6, h / 6, w - w / 6, h - h / 6), paint);
		}
		return out;
	}
}
