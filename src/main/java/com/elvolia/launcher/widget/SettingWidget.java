/*
 * Shows a themed settings icon. Outside edit mode, a click opens SettingActivity, applies the
 * transition when both animation ids are nonzero, notifies the controller and logs the event.
 */
package com.elvolia.launcher.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elvolia.launcher.AppConfig;
import com.elvolia.launcher.Analytics;
import com.elvolia.launcher.SettingActivity;
import com.elvolia.launcher.data.AppInfo;
import com.elvolia.launcher.data.ThemeManager;
import com.elvolia.launcher.iphonex.R;

public class SettingWidget extends BaseWidget {
	
	public SettingWidget(Context context, AppInfo info) {
		super(context, info);
		initIcon(context);
	}

	private void initIcon(Context context) {
		iconWidth = AppConfig.getIconWidth();
		iconHeight = AppConfig.getIconHeight();
		
		iconBitmap = ThemeManager.getInstance().getThemeBitmap(R.drawable.home_setting);
		item.icon = iconBitmap;
	}
	
	@Override
	public void onClick(int x, int y) {
		if (controller.isEditMode() == false) {

			Intent intent = new Intent();
			intent.setClass(hostContext, SettingActivity.class);
			hostContext.startActivity(intent);
			// The cast requires hostContext to be an Activity. A zero id for either animation
			// keeps the default transition.
			if (enterAnim != 0 && exitAnim != 0) {
				((Activity) hostContext).overridePendingTransition(enterAnim, exitAnim);
			}
			controller.onWidgetClicked(this);
			
			Analytics.logEvent(Analytics.CATEGORY_WIDGET, "OSSetting");
		}
	}
}
