/*
 * Shows the wallpaper app from PackageHelper as a themed icon. A download mask is drawn over it
 * while that package is not installed. Install state is checked again on each draw and each click,
 * so the icon and the click action change after install without rebuilding the widget. A click
 * outside edit mode opens the Play Store details page when the app is missing and launches it
 * otherwise.
 */
package com.elvolia.launcher.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.elvolia.launcher.AppConfig;
import com.elvolia.launcher.Analytics;
import com.elvolia.launcher.PrefUtils;
import com.elvolia.launcher.data.AppInfo;
import com.elvolia.launcher.data.PackageHelper;
import com.elvolia.launcher.data.ThemeManager;
import com.elvolia.launcher.iphonex.R;

import java.util.Locale;

public class PlayStoreWidget extends BaseWidget {
	
	/**
	 * Shared by every instance and loaded only by the first one built. It comes straight from the
	 * app resources, not from the theme.
	 */
	private static Bitmap maskBitmap;
	
	public PlayStoreWidget(Context context, AppInfo info) {
		super(context, info);
		initIcon(context);
	}

	private void initIcon(Context context) {
		iconWidth = AppConfig.getIconWidth();
		iconHeight = AppConfig.getIconHeight();
		
		iconBitmap = ThemeManager.getInstance().getThemeBitmap(R.drawable.app_wallpaper);
		item.icon = iconBitmap;
		
		if(maskBitmap == null) {
			maskBitmap = ((BitmapDrawable)hostContext.getResources().getDrawable(R.drawable.mask_download)).getBitmap();
		}
	}
	
	@Override
	public void onClick(int x, int y) {
		if (controller.isEditMode() == false) {
			
			String packageName = PackageHelper.getWallpaperPackageName();
			if(PrefUtils.isInstalled(hostContext, packageName) == false) {
				
				// Example: package com.example.app under an en_US default locale gives
				// details?id=com.example.app&hl=en_US, which buildDownloadUrl then processes
				// further.
				String url = "https://play.google.com/store/apps/details?id=" + packageName + "&hl="
						+ Locale.getDefault().toString();
				url = Analytics.buildDownloadUrl(url, packageName);
				Uri uri = Uri.parse(url);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				// Needed when hostContext is not an Activity. The launch path below does not set
				// this flag.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				hostContext.startActivity(intent);
				
				controller.onWidgetClicked(this);
				Analytics.logEvent(Analytics.CATEGORY_PROMOTION, item.trackingName + ":Download");
			} else {
				
				Analytics.logEvent(Analytics.CATEGORY_PROMOTION, item.trackingName + ":Open");
				AppInfo.launchApp(hostContext, packageName);
				Analytics.logAppLaunch(packageName);
				if (enterAnim != 0 && exitAnim != 0) {
					((Activity) hostContext).overridePendingTransition(enterAnim, exitAnim);
				}
				
				controller.onWidgetClicked(this);
			}
		}
	}
	
	@Override
	public void drawIcon(Canvas canvas, Rect containerRect, boolean isDockApp) {
		// The mask is drawn after the base icon so it sits on top, and it is scaled from its full
		// size into iconRect.
		super.drawIcon(canvas, containerRect, isDockApp);
		
		String packageName = PackageHelper.getWallpaperPackageName();
		if(PrefUtils.isInstalled(hostContext, packageName) == false) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			canvas.drawBitmap(maskBitmap, new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight()),  iconRect, paint);
		}
	}
}
