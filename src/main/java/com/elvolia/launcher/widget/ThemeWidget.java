/*
 * Shows a themed icon that opens ThemeActivity on a click outside edit mode. It applies the
 * transition when both animation ids are nonzero, notifies the controller and logs the event.
 * onLaunched is called last.
 */
package com.elvolia.launcher.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elvolia.launcher.AppConfig;
import com.elvolia.launcher.Analytics;
import com.elvolia.launcher.ThemeActivity;
import com.elvolia.launcher.data.AppInfo;
import com.elvolia.launcher.data.ThemeManager;
import com.elvolia.launcher.iphonex.R;

public class ThemeWidget extends BaseWidget {
	
	public ThemeWidget(Context context, AppInfo info) {
		super(context, info);
		initIcon(context);
	}

	private void initIcon(Context context) {
		iconWidth = AppConfig.getIconWidth();
		iconHeight = AppConfig.getIconHeight();
		
		iconBitmap = ThemeManager.getInstance().getThemeBitmap(R.drawable.app_theme);
		item.icon = iconBitmap;

	}
	
	@Override
	public void onClick(int x, int y) {
		if (controller.isEditMode() == false) {

			Intent intent = new Intent();
			intent.setClass(hostContext, ThemeActivity.class);
			hostContext.startActivity(intent);
			if (enterAnim != 0 && exitAnim != 0) {
				((Activity) hostContext).overridePendingTransition(enterAnim, exitAnim);
			}
			controller.onWidgetClicked(this);
			
			Analytics.logEvent(Analytics.CATEGORY_WIDGET, "Theme");
			// Runs after the activity start, the controller notification and the logging, and only
			// outside edit mode.
			onLaunched();
		}
	}
	
}
