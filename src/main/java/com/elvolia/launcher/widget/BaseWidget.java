/*
 * Each instance pairs an AppInfo with its drawing state. drawIcon lays out and paints the icon,
 * label and badge in the cell rect it is given, and records the icon bounds in iconRect. onClick
 * opens uninstall in edit mode; otherwise it launches the app, clears its badge and notifies the
 * WorkSpace controller. controller must be set before onClick.
 */
package com.elvolia.launcher.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

import com.elvolia.launcher.Analytics;
import com.elvolia.launcher.AppConfig;
import com.elvolia.launcher.DisplaySettingsActivity;
import com.elvolia.launcher.PrefUtils;
import com.elvolia.launcher.data.AppInfo;
import com.elvolia.launcher.data.NotificationCounter;

/**
 * One item of the home screen: a plain app, or (subclasses) a built-in tile.
 */
public class BaseWidget {
	/**
	 * Indexed by the stored label-size pref, so that value must be 0 to 2.
	 */
	private static final int[] LABEL_SP = { 11, 12, 14 };

	public Context hostContext;
	public AppInfo item;
	public int iconWidth, iconHeight;
	public Bitmap iconBitmap;
	/**
	 * Reused on every draw; it holds the bounds from the last drawIcon.
	 */
	public Rect iconRect = new Rect();
	public WorkSpace controller;
	public int enterAnim = 0, exitAnim = 0;
	/**
	 * One paint serves the icon, label and badge, so each use sets its own size, colour and
	 * alignment first.
	 */
	private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/** The label's size in pixels, from the display settings (a change there recreates the home). */
	private final float labelSize;

	public BaseWidget(Context context, AppInfo info) {
		hostContext = context;
		item = info;
		iconWidth = AppConfig.getIconWidth();
		iconHeight = AppConfig.getIconHeight();
		// The bitmap is shared with the item; setIcon updates both.
		iconBitmap = info.icon;
		labelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				LABEL_SP[PrefUtils.getInt(context, DisplaySettingsActivity.KEY_LABEL_SIZE, AppConfig.SIZE_MIDDLE)],
				context.getResources().getDisplayMetrics());
	}

	/** The key of this item's badge count; the theme tile counts under AppInfo.NOTIFICATION_PACKAGE. */
	String badgeKey() {
		return item.type == AppInfo.TYPE_THEME ? AppInfo.NOTIFICATION_PACKAGE : item.packageName;
	}

	public void onClick(int x, int y) {
		if (controller.isEditMode()) {
			// In edit mode a tap opens the system uninstall screen for the package; nothing is
			// launched, logged or cleared.
			hostContext.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + item.packageName)));
			return;
		}
		// An explicit component is launched when known; otherwise the package's launch intent is
		// used.
		if (item.componentName != null) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setComponent(item.componentName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			hostContext.startActivity(intent);
		} else {
			AppInfo.launchApp(hostContext, item.packageName);
		}
		Analytics.logAppLaunch(item.packageName);
		onLaunched();
		controller.onWidgetClicked(this);
	}

	public void drawIcon(Canvas canvas, Rect containerRect, boolean isDockApp) {
		// Width is capped at 4/5 of the cell and height scales with it: with a 96x96 icon in a
		// 100px cell, w=80 and h=80; the max guards a zero width.
		int w = Math.min(iconWidth, containerRect.width() * 4 / 5);
		int h = iconHeight * w / Math.max(1, iconWidth);
		int left = containerRect.centerX() - w / 2;
		// Dock icons are centred vertically; others sit a tenth of the cell down, leaving room for
		// the label.
		int top = containerRect.top + (isDockApp ? (containerRect.height() - h) / 2 : containerRect.height() / 10);
		iconRect.set(left, top, left + w, top + h);
		paint.setFilterBitmap(true);
		if (iconBitmap != null) {
			canvas.drawBitmap(iconBitmap, null, iconRect, paint);
		}
		if (!isDockApp && item.title != null) {
			paint.setTextSize(labelSize);
			// the colour is read on each draw: picking one sends no reset
			paint.setColor(Color.parseColor(DisplaySettingsActivity.TEXT_COLORS[PrefUtils.getInt(hostContext,
					DisplaySettingsActivity.KEY_TEXT_COLOR, DisplaySettingsActivity.TEXT_COLOR_DEFAULT)]));
			paint.setTextAlign(Paint.Align.CENTER);
			// The label is cut with an ellipsis to the cell width less 4px.
			String label = TextUtils.ellipsize(item.title, paint, containerRect.width() - 4, TextUtils.TruncateAt.END).toString();
			// ascent() is negative, so the baseline sits one ascent below the icon plus 4px,
			// putting the text top 4px under the icon.
			canvas.drawText(label, containerRect.centerX(), iconRect.bottom - paint.ascent() + 4, paint);
		}
		int count = NotificationCounter.getInstance().getCount(badgeKey());
		if (count > 0) {
			// The radius is a sixth of the drawn width: w=80 gives r≈13.3, centred r/2 inside the
			// top-right corner, so the circle overhangs the icon.
			float r = w / 6f;
			paint.setColor(Color.RED);
			canvas.drawCircle(iconRect.right - r / 2, iconRect.top + r / 2, r, paint);
			paint.setColor(Color.WHITE);
			paint.setTextSize(r * 1.2f);
			paint.setTextAlign(Paint.Align.CENTER);
			// Counts above 99 show "99+"; subtracting half of ascent plus descent centres the
			// digits vertically on the circle.
			canvas.drawText(count > 99 ? "99+" : String.valueOf(count), iconRect.right - r / 2,
					iconRect.top + r / 2 - (paint.ascent() + paint.descent()) / 2, paint);
		}
	}

	public void onLaunched() {
		// The badge is zeroed without a handler message, so refresh asks the controller to redraw.
		NotificationCounter.getInstance().refreshCount(0, badgeKey());
		refresh();
	}

	public void setTitle(String title) {
		item.title = title;
	}

	public void setIcon(Bitmap icon) {
		iconBitmap = icon;
		// Also sets the item's icon, so later widgets built from this item get the new bitmap.
		item.icon = icon;
	}

	public void refresh() {
		if (controller != null) {
			controller.refresh();
		}
	}
}
