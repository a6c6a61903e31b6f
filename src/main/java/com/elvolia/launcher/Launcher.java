package com.elvolia.launcher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvolia.launcher.data.AdSourceManager;
import com.elvolia.launcher.data.AppDataManager;
import com.elvolia.launcher.data.AppInfo;
import com.elvolia.launcher.data.CityDataLoader;
import com.elvolia.launcher.data.CityLocator;
import com.elvolia.launcher.data.FolderInfo;
import com.elvolia.launcher.data.LauncherPackage;
import com.elvolia.launcher.data.NotificationCounter;
import com.elvolia.launcher.data.ShareHelper;
import com.elvolia.launcher.data.ThemeManager;
import com.elvolia.launcher.iphonex.R;
import com.elvolia.launcher.service.NotificationListenService;
import com.elvolia.launcher.widget.CustomDialog;
import com.elvolia.launcher.widget.WidgetRefresher;
import com.elvolia.launcher.widget.WorkSpace;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Launcher extends Activity implements View.OnClickListener {

	public static String ACTION_RESET = "com.appvv.launcher.launcher.action.reset";
	private WorkSpace workSpace;
	private View bootView;
	private boolean loaded;
	private final long updateInterval = 6 * DateUtils.HOUR_IN_MILLIS;
	private Timer timer;
	private final int MSG_LOAD_COMPLETE = 1;
	private final int MSG_NOTIFICATION_UPDATE = 2;
	private final int MSG_NOTIFICATION_REFRESH = 3;
	private final int MSG_RECREATE = 4;
	private final int MSG_LOCATION_CHECK = 5;
	private final int MSG_WORKSPACE_REFRESH = 6;
	private final int MSG_GUIDE = 7;
	private final int MSG_THEME_CHECK = 8;

	private String tag = Launcher.class.getSimpleName();

	private ArrayList<Object> appList;
	private Object lock = new Object();

	private SmsObserver smsObserver;
	private PhoneCallReceiver phoneCallReceiver;
	private NotificationReceiver notificationReceiver;
	private ResetReceiver resetReceiver;
	private PackageReceiver packageReceiver;

	private Dialog defaultHomeDialog;
	private Dialog locationDialog;
	private Dialog shareDialog;
	private Dialog rateDialog;
	private String currentCity;

	private class PackageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!loaded) {
				return;
			}
			String action = intent.getAction();
			String pn = intent.getData().toString();
			String packageName = pn.replace("package:", "");
			if (packageName == null || packageName.length() == 0) {
				return;
			}
			if (action.equals(Intent.ACTION_PACKAGE_INSTALL)
					|| action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				List<AppInfo> apps = AppDataManager
						.getInstance().loadApps(Launcher.this, packageName);
				for (AppInfo app : apps) {
					if(app.packageName.equals(LauncherPackage.getName())) {
						continue;
					}
					workSpace.appendApp(app);
					AppDataManager.getInstance().addApp(app);
				}
				if (apps.size() > 0) {
					workSpace.saveLayout();
				}
			} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				if(packageName.equals(LauncherPackage.getName())) {
					return;
				}
				AppDataManager.getInstance().removeApp(packageName);
				workSpace.removeApp(packageName);
				workSpace.saveLayout();
			}
		}

	}

	private void unregisterResetReceiver() {
		if (resetReceiver != null) {
			unregisterReceiver(resetReceiver);
			resetReceiver = null;
		}
	}

	class ResetReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_RESET)) {
				handler.sendEmptyMessage(MSG_RECREATE);
			}

		}
	}

	class NotificationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(NotificationListenService.ACTION_POST_COUNT)) {
				int count = intent.getIntExtra(
						NotificationListenService.EXTRA_COUNT, 0);
				String pack = intent
						.getStringExtra(NotificationListenService.EXTRA_PACKAGE);
				NotificationCounter.getInstance().postCount(count, pack);
			} else if (action.equals(NotificationListenService.ACTION_REFRESH_COUNT)) {
				int count = intent.getIntExtra(
						NotificationListenService.EXTRA_COUNT, 0);
				String pack = intent
						.getStringExtra(NotificationListenService.EXTRA_PACKAGE);
				NotificationCounter.getInstance().refreshCount(count, pack);
			} else if (action.equals(NotificationListenService.ACTION_UPDATE_ICON)) {
				handler.sendEmptyMessage(MSG_NOTIFICATION_REFRESH);
			} else if (action.equals(ACTION_RESET)) {
				handler.sendEmptyMessage(MSG_RECREATE);
			}
		}

	}

	class PhoneCallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int missedCallCount = getMissedCallCount();
			workSpace.setPhoneCallCount(missedCallCount);
		}
	}

	class SmsObserver extends ContentObserver {

		public SmsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			int unreadMsgCount = getUnreadSmsCount() + getUnreadMmsCount();
			workSpace.setMessageCount(unreadMsgCount);
		}
	};

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_LOAD_COMPLETE:
				if (!isDestroyed()) {
					onLoadAppComplete();
				}
				break;
			case MSG_NOTIFICATION_UPDATE:
				NotificationCounter.Badge badge = (NotificationCounter.Badge) msg.obj;
				Log.e(tag, "MSG_NOTIFICATION_UPDATE  pkg=" + badge.pkg
						+ ", count=" + badge.count);
				workSpace.setNotificationCount(badge.count, badge.pkg);
				break;
			case MSG_NOTIFICATION_REFRESH:
				workSpace.refreshNotifications();
				break;
			case MSG_RECREATE:
				removeMessages(MSG_RECREATE);
				LaucherApplication.getInstance().setNeedReset(true);
				Launcher.this.recreate();
				break;
			case MSG_LOCATION_CHECK:
				CityLocator.City lastAddr = CityLocator.getInstance().getSavedCity(Launcher.this);
				CityLocator.City currentAddr = CityLocator.getInstance().getLocatedCity(Launcher.this);
				Log.e("Location", "Launcher Current city=" + lastAddr.city + "||country="
						+ lastAddr.country);
				Log.e("Location", "Launcher location city=" + currentAddr.city + "||country="
						+ currentAddr.country);
				if (lastAddr.city == null && currentAddr.city != null
						&& currentAddr.country != null) {
					CityLocator.getInstance().saveCity(Launcher.this,
							currentAddr.city, currentAddr.country);
					lastAddr.city = currentAddr.city;
					lastAddr.country = currentAddr.country;
				}
				if (lastAddr.city != null) {
					currentCity = lastAddr.city;
				}
				CityDataLoader.getInstance().load(Launcher.this, handler, MSG_WORKSPACE_REFRESH);
				if (lastAddr.city != null && !lastAddr.city.equals("Unknown")
						&& currentAddr.city != null
						&& !lastAddr.city.equals(currentAddr.city)) {
					Launcher.this.showLocationDialog(currentAddr.city);
				} else if (lastAddr.city != null
						&& lastAddr.city.equals("Unknown") && currentAddr.city != null
						&& !lastAddr.city.equals(currentAddr.city)) {
					CityLocator.getInstance().saveCity(Launcher.this,
							currentAddr.city, currentAddr.country);
					CityLocator.getInstance().requestLocation(handler, MSG_LOCATION_CHECK);
				}
				checkSwitchOs9Theme();
				break;
			case MSG_WORKSPACE_REFRESH:
				workSpace.onCityDataLoaded();
				break;
			case MSG_GUIDE:
				if (!PrefUtils.getBoolean(Launcher.this, "GuideTouch", false)) {
					Launcher.this.startActivity(new Intent(Launcher.this,
							GuideTouchActivity.class));
					PrefUtils.putBoolean(Launcher.this, "GuideTouch", true);
				}
				break;
			case MSG_THEME_CHECK:
				if (ThemeActivity.hasNewTheme()) {
					requestNotifications();
				}
				break;
			}
		}
	};

	private void onFirstLoad() {

	}

	private void checkNewThemes() {
		new Thread() {
			public void run() {
				String url = ApiUrls.getThemeCheckUrl();
				Log.e(tag, "checkNewThemes url=" + url);
				String result = HttpUtil.get(url);
				Log.e(tag, "checkNewThemes result=" + result);
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						if (json.has("data")) {
							JSONObject obj = json.getJSONObject("data");
							if (obj != null) {
								if (obj.has("latestVersion")) {
									String ver = obj
											.getString("latestVersion");
									if (ver != null) {
										ThemeActivity.setLatestDataVersion(ver);
									}
								}
								handler.sendEmptyMessage(MSG_THEME_CHECK);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			}
		}.start();
	}

	private void requestNotifications() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Intent updateIcon = new Intent(NotificationListenService.ACTION_UPDATE_ICON);
			updateIcon.putExtra(NotificationListenService.EXTRA_COUNT, 1);
			updateIcon.putExtra(NotificationListenService.EXTRA_PACKAGE,
					AppInfo.NOTIFICATION_PACKAGE);
			sendBroadcast(updateIcon);

			Intent postCount = new Intent(NotificationListenService.ACTION_POST_COUNT);
			postCount.putExtra(NotificationListenService.EXTRA_COUNT, 1);
			postCount.putExtra(NotificationListenService.EXTRA_PACKAGE,
					AppInfo.NOTIFICATION_PACKAGE);
			sendBroadcast(postCount);
		}
	}

	private void startUpdateTimer() {
		timer = new Timer();
		timer.scheduleAtFixedRate(updateTask, 0, updateInterval);
	}

	private void stopUpdateTimer() {
		timer.cancel();
		timer = null;
	}

	private void dismissLocationDialog() {
		if (locationDialog != null && locationDialog.isShowing()) {
			locationDialog.dismiss();
		}
	}

	TimerTask updateTask = new TimerTask() {

		@Override
		public void run() {
			CityLocator.getInstance().requestLocation(handler, MSG_LOCATION_CHECK);
		}
	};

	private void showShareDialog() {
		if (shareDialog != null && shareDialog.isShowing()) {
			shareDialog.dismiss();
		}
		shareDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
		shareDialog.show();
		View shareView = LayoutInflater.from(this).inflate(
				R.layout.pop_share_dialog, null);
		LinearLayout facebook = shareView
				.findViewById(R.id.facebook_icon_layout);
		LinearLayout twitter = shareView
				.findViewById(R.id.twitter_icon_layout);
		LinearLayout googlePlus = shareView
				.findViewById(R.id.google_plus_icon_layout);
		View more = shareView
				.findViewById(R.id.more_share_icon_layout);
		more.setOnClickListener(this);
		facebook.setOnClickListener(this);
		twitter.setOnClickListener(this);
		googlePlus.setOnClickListener(this);

		if (!ShareHelper.isAppInstalled(this, "com.facebook.katana")) {
			facebook.setVisibility(View.GONE);
		}
		if (!ShareHelper.isAppInstalled(this, "com.twitter.android")) {
			twitter.setVisibility(View.GONE);
		}
		if (!ShareHelper.isAppInstalled(this, "com.google.android.apps.plus")) {
			googlePlus.setVisibility(View.GONE);
		}

		shareDialog.getWindow().setContentView(shareView);
	}

	private void dismissShareDialog() {
		if (shareDialog != null && shareDialog.isShowing()) {
			shareDialog.dismiss();
		}
	}

	private boolean isAnyDialogShowing() {
		boolean result = false;
		if (shareDialog != null && shareDialog.isShowing()) {
			result = true;
		} else if (rateDialog != null && rateDialog.isShowing()) {
			result = true;
		} else if (locationDialog != null && locationDialog.isShowing()) {
			result = true;
		} else if (defaultHomeDialog != null && defaultHomeDialog.isShowing()) {
			result = true;
		}
		return result;
	}

	private void showRateDialog() {
		if (rateDialog != null && rateDialog.isShowing()) {
			rateDialog.dismiss();
		}
		rateDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
		rateDialog.show();
		View v = LayoutInflater.from(this).inflate(R.layout.pop_rate_dialog,
				null);
		View cancel = v
				.findViewById(R.id.rate_cancel_layout);
		View certain = v
				.findViewById(R.id.rate_certain_layout);
		cancel.setOnClickListener(this);
		certain.setOnClickListener(this);
		rateDialog.getWindow().setContentView(v);
	}

	private void dismissRateDialog() {
		if (rateDialog != null && rateDialog.isShowing()) {
			rateDialog.dismiss();
		}
	}

	private void checkSwitchOs9Theme() {
		boolean hasCheck = PrefUtils.getBoolean(this, "has_check_switch_theme",
				false);
		Log.e(tag, "checkSwitchOs9Theme hasCheck=" + hasCheck);
		if (!hasCheck) {
			CityLocator.City located = CityLocator.getInstance().getLocatedCity(this);
			Log.e(tag, "checkSwitchOs9Theme locationcity=" + located);
			if (located == null || located.country == null) {
				return;
			}
			Log.e(tag, "checkSwitchOs9Theme locationcity.country=" + located.country);
			if (!located.country.equals(ApiUrls.HOME_COUNTRY)
					&& !located.country.equals("Unknown")) {
				showSwitchThemeDialog();
				PrefUtils.putBoolean(this, "has_check_switch_theme", true);
			}
		}
	}

	Dialog switchThemeDialog;

	private void showSwitchThemeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.switch_theme_message);
		switchThemeDialog = builder.show();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				ThemeManager.getInstance().switchTheme();
				if (switchThemeDialog != null) {
					switchThemeDialog.dismiss();
				}
				switchThemeDialog = null;
			}
		}, 2 * 1000);
	}

	private void initWorkSpace() {
		workSpace = this.findViewById(R.id.workspace);
		workSpace.init();
		bootView = this.findViewById(R.id.boot_view);
		bootView.setOnClickListener(this);
	}

	private void loadAppsInBackground() {
		new Thread() {
			public void run() {
				synchronized (lock) {
					ensureGaid();
					appList = AppDataManager.getInstance().loadItems(Launcher.this);
				}
				handler.sendEmptyMessage(MSG_LOAD_COMPLETE);
			}
		}.start();

	}

	private void ensureGaid() {
		String gaid = PrefUtils.getString(this, "PREF_GAID", null);
		if (TextUtils.isEmpty(gaid)) {
			try {
				// Call the advertising provider
				gaid = AdvertisingIdHelper.getInfo(this).getId();
				if (!TextUtils.isEmpty(gaid)) {
					PrefUtils.putString(this, "PREF_GAID", gaid);
				}
			} catch (Exception e) {
			}
		}
	}

	private void onLoadAppComplete() {
		ArrayList<Object> leftIconList = new ArrayList<Object>();
		synchronized (lock) {
			for (int i = 0; i < appList.size(); i++) {
				Object obj = appList.get(i);
				if (obj instanceof AppInfo) {
					AppInfo appInfo = (AppInfo) obj;
					Log.e(tag, "onLoadAppComplete  load app=" + appInfo.title);
					if (appInfo.cellX != -1 && appInfo.cellY >= 0) {
						workSpace.addApp(appInfo);
					} else {
						leftIconList.add(appInfo);
					}
				} else if (obj instanceof FolderInfo) {
					FolderInfo info = (FolderInfo) obj;
					if (info.cellX != -1 && info.cellY >= 0) {
						workSpace.addFolder(info);
					} else {
						leftIconList.add(info);
					}
				}
			}
			if (AppDataManager.getInstance().isFirstLoad()) {
				workSpace.prepareFirstLoad();
			}
			for (int i = 0; i < leftIconList.size(); i++) {
				Object o = leftIconList.get(i);
				if (o instanceof AppInfo) {
					workSpace.appendApp((AppInfo) o);
				} else if (o instanceof FolderInfo) {
					workSpace.appendFolder((FolderInfo) o);
				}
			}
		}
		handler.post(new Runnable() {

			@Override
			public void run() {
				workSpace.finishLoading();
				bootView.setVisibility(View.INVISIBLE);
				if (PrefUtils.isFirstLaunch(Launcher.this)) {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if(hasResolverActivity()) {
								showDefaultHomeDialog();
							}
						}
					}, 2 * 1000);
				}
				PrefUtils.setFirstLaunch(Launcher.this, false);
				registerPackageReceiver();
				registerSmsObserver();
				registerPhoneReceiver();
				registerNotificationReceiver();
				registerResetReceiver();
				loaded = true;
				LauncherStats.report(Launcher.this);
				onFirstLoad();

				checkNewThemes();
			}
		});
		if (AppDataManager.getInstance().isFirstLoad()) {
			uploadDeviceInfo();
		}
	}

	private void registerPackageReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		if (packageReceiver == null) {
			packageReceiver = new PackageReceiver();
		}
		registerReceiver(packageReceiver, filter);
	}

	private void unregisterPackageReceiver() {
		if (packageReceiver != null) {
			unregisterReceiver(packageReceiver);
			packageReceiver = null;
		}
	}

	private boolean shouldReportToday() {
		String lastDate = getLastReportTime();
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String curDate = df.format(date);
		if (!curDate.equals(lastDate)) {
			return true;
		}
		return false;
	}

	private void saveReportTime() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String curDate = df.format(date);
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		sp.edit().putString("last_report_time", curDate).commit();
	}

	private String getLastReportTime() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		String date = sp.getString("last_report_time", "");
		return date;
	}

	private void uploadInfo() {
		new Thread() {

			@Override
			public void run() {
				String url = ApiUrls.getUploadInfoUrl();
				String[] keys = new String[] { "screen", "ram", "extra",
						"default_home" };
				String[] values = new String[] {
						PrefUtils.getScreenSize(getApplicationContext()),
						"" + PrefUtils.getTotalRam(), PrefUtils.getExtraInfo(Launcher.this),
						PrefUtils.getDefaultHome(Launcher.this) };
				Log.e(tag, "uploadInfo url=" + url);
				String result = HttpUtil.post(url, keys, values);
				Log.e(tag, "uploadInfo result=" + result);
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						if (json.has("message")) {
							String msg = json.getString("message");
							if ("OK".equals(msg)) {
								saveReportTime();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	private void uploadDeviceInfo() {
		new Thread() {
			@Override
			public void run() {
				String url = ApiUrls.getDeviceInfoUrl();
				String[] keys = new String[] { "deviceId", "root", "system",
						"version", "network", "ip", "language", "channel",
						"categoryinfo" };

				String network = PrefUtils.isWifi(Launcher.this) ? "wifi" : "2/3/4G";
				String[] values = new String[] {
						PrefUtils.getDeviceId(Launcher.this), PrefUtils.isRooted() + "",
						PrefUtils.getSystemVersion(), PrefUtils.getAppVersion(Launcher.this), network,
						PrefUtils.getIpAddress(), PrefUtils.getLanguage(Launcher.this), ApiUrls.CHANNEL,
						buildOtherAppsJson() };
				String result = HttpUtil.post(url, keys, values);
				if (result != null) {
					try {
						new JSONObject(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	private String buildOtherAppsJson() {
		String result = "";
		try {
			JSONObject json = new JSONObject();
			json.put("total_app", AppDataManager.getInstance().getTotalAppCount());
			json.put("category_count", AppDataManager.getInstance().getCategoryCount());
			JSONArray array = new JSONArray();
			ArrayList<AppInfo> apps = AppDataManager.getInstance().getOtherApps();
			for (int i = 0; i < apps.size(); i++) {
				AppInfo app = apps.get(i);
				JSONObject item = new JSONObject();
				item.put("package", app.packageName);
				item.put("activity", app.activityName);
				array.put(item);
			}
			json.put("other_apps", array);
			result = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Base64.encodeToString(result.getBytes(), Base64.DEFAULT);
	}

	private boolean hasResolverActivity() {
		PackageManager pm = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setComponent(new ComponentName("android",
				"com.android.internal.app.ResolverActivity"));
		ResolveInfo info = pm.resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		if (info == null) {
			return false;
		} else {
			return true;
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void registerSmsObserver() {
		unregisterSmsObserver();
		if (smsObserver == null) {
			smsObserver = new SmsObserver(new Handler());
		}
		getContentResolver().registerContentObserver(Uri.parse("content://sms"),
				true, smsObserver);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getContentResolver().registerContentObserver(
					android.provider.Telephony.MmsSms.CONTENT_URI, true,
					smsObserver);
		}
		int unreadMsgCount = getUnreadSmsCount() + getUnreadMmsCount();
		workSpace.setMessageCount(unreadMsgCount);
	}

	private void unregisterSmsObserver() {
		try {
			if (smsObserver != null) {
				getContentResolver().unregisterContentObserver(smsObserver);
			}
		} catch (Exception e) {
			Log.e(tag, "unListenMsg fail");
		}
		smsObserver = null;
	}

	private int getUnreadSmsCount() {
		Cursor cursor = getContentResolver().query(Uri.parse("content://sms"),
				null, "type = 1 and read = 0", null, null);
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	private int getUnreadMmsCount() {
		Cursor cursor = getContentResolver().query(
				Uri.parse("content://mms/inbox"), null, "read = 0", null, null);
		int count = 0;
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	private void registerPhoneReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.phone.NotificationMgr.MissedCall_intent");
		filter.addAction(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		if (phoneCallReceiver == null) {
			phoneCallReceiver = new PhoneCallReceiver();
		}
		registerReceiver(phoneCallReceiver, filter);
		int missedCallCount = getMissedCallCount();
		workSpace.setPhoneCallCount(missedCallCount);
	}

	private void unregisterPhoneReceiver() {
		if (phoneCallReceiver != null) {
			unregisterReceiver(phoneCallReceiver);
		}
		phoneCallReceiver = null;
	}

	private int getMissedCallCount() {
		try {
			Cursor cursor = getContentResolver().query(
					CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.TYPE },
					" type=? and new=?", new String[] { String.valueOf(CallLog.Calls.MISSED_TYPE), "1" },
					"date desc");
			if (cursor != null) {
				int count = cursor.getCount();
				cursor.close();
				return count;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	private void launchHomeChooser() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !DefaultHomeUtil.isDefaultHome()) {
			Intent intent = new Intent(this, ResolverActivity.class);
			startActivity(intent);
		}
	}

	private void registerNotificationReceiver() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			IntentFilter f = new IntentFilter();
			f.addAction(NotificationListenService.ACTION_POST_COUNT);
			f.addAction(NotificationListenService.ACTION_REFRESH_COUNT);
			f.addAction(NotificationListenService.ACTION_UPDATE_ICON);
			f.addAction(ACTION_RESET);
			if (notificationReceiver == null) {
				notificationReceiver = new NotificationReceiver();
			}
			registerReceiver(notificationReceiver, f);
		}
	}

	private void unregisterNotificationReceiver() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && notificationReceiver != null) {
			unregisterReceiver(notificationReceiver);
			notificationReceiver = null;
		}
	}

	private void registerResetReceiver() {
		IntentFilter f = new IntentFilter();
		f.addAction(ACTION_RESET);
		if (resetReceiver == null) {
			resetReceiver = new ResetReceiver();
		}
		registerReceiver(resetReceiver, f);
	}

	public void showDefaultHomeDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.set_default_home_dilaog, null);
		defaultHomeDialog = new CustomDialog(this, v, R.style.Theme_dialog);
		TextView title = v.findViewById(R.id.title);
		TextView message = v.findViewById(R.id.message);
		String appName = getResources().getString(R.string.app_name);
		message.setText(String.format(
				getResources().getString(R.string.set_desktop_content),
				appName));
		Button okButton = v.findViewById(R.id.btn_ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				defaultHomeDialog.dismiss();
				Intent launchHomeIntent = new Intent(Intent.ACTION_MAIN);
				launchHomeIntent.addCategory(Intent.CATEGORY_HOME);
				launchHomeIntent.setComponent(new ComponentName("android",
						"com.android.internal.app.ResolverActivity"));
				startActivity(launchHomeIntent);
				launchHomeChooser();
			}
		});

		defaultHomeDialog.show();
	}

	public void showLocationDialog(String city) {
		if (locationDialog != null && locationDialog.isShowing()) {
			locationDialog.dismiss();
		}
		String content = String.format(
				this.getResources().getString(R.string.location_prompt), city);
		locationDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).create();
		locationDialog.show();
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.pop_location_dialog, null);
		View cancel = contentView
				.findViewById(R.id.loc_cancel_layout);
		View certain = contentView
				.findViewById(R.id.loc_certain_layout);
		cancel.setOnClickListener(this);
		certain.setOnClickListener(this);
		TextView contentText = contentView
				.findViewById(R.id.loc_dialog_content);
		contentText.setText(content);
		locationDialog.getWindow().setContentView(contentView);
		locationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				locationDialog = null;
			}
		});
	}

	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		workSpace.handleBack();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.facebook_icon_layout) {
			ShareHelper.shareTo(this, ShareHelper.FACEBOOK, "Welcome!",
					"share OS9Launcher", null);
			dismissShareDialog();
		} else if (id == R.id.twitter_icon_layout) {
			ShareHelper.shareTo(this, ShareHelper.TWITTER, "welcome!",
					"share OS9Launcher", null);
			dismissShareDialog();
		} else if (id == R.id.google_plus_icon_layout) {
			ShareHelper.shareTo(this, ShareHelper.GOOGLE_PLUS, "welcome!",
					"share OS9Launcher", null);
			dismissShareDialog();
		} else if (id == R.id.more_share_icon_layout) {
			ShareHelper.share(this, "hello", "share OS9Launcher", null);
			dismissShareDialog();
		} else if (id == R.id.rate_cancel_layout) {
			dismissRateDialog();
		} else if (id == R.id.rate_certain_layout) {
			dismissRateDialog();
			if (AppDataManager.getInstance().isInstalled(ApiUrls.MARKET_PACKAGE)) {
				String detailUrl = "market://details?id=" + this.getPackageName();
				Uri uri = Uri.parse(detailUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setPackage(ApiUrls.MARKET_PACKAGE);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startActivity(intent);
			} else {
				String detailUrl = "http://a.app.qq.com/o/simple.jsp?pkgname=com.appvv.halolauncher";
				Uri uri = Uri.parse(detailUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startActivity(intent);
			}
		} else if (id == R.id.loc_cancel_layout) {
			dismissLocationDialog();
		} else if (id == R.id.loc_certain_layout) {
			dismissLocationDialog();
			CityLocator.City currentAddr = CityLocator.getInstance().getLocatedCity(Launcher.this);
			CityLocator.getInstance().saveCity(Launcher.this, currentAddr.city,
					currentAddr.country);
			CityLocator.getInstance().requestLocation(handler, MSG_LOCATION_CHECK);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.home);
		HttpUtil.init();
		NotificationCounter.getInstance().register(this, handler,
				MSG_NOTIFICATION_UPDATE);
		startUpdateTimer();
		initWorkSpace();
		loadAppsInBackground();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			int statusBarHeight = getStatusBarHeight();
			workSpace.setStatusBarHeight(statusBarHeight);
			AppConfig.setStatusBarHeight(statusBarHeight);
		}

		LauncherPackage.init();
		Analytics.logEvent(Analytics.EVENT_START, getPackageName());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterPackageReceiver();
		unregisterSmsObserver();
		unregisterPhoneReceiver();
		unregisterNotificationReceiver();
		unregisterResetReceiver();
		stopUpdateTimer();
		workSpace.destroy();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		workSpace.handleBack();
	}

	@Override
	public void onPause() {
		super.onPause();
		ActivityStats.onPause(this);
		workSpace.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		ThemeObserver.getInstance().check(this);
		ActivityStats.onResume(this);
		int missedCallCount = getMissedCallCount();
		workSpace.setPhoneCallCount(missedCallCount);
		int unreadSmsCount = getUnreadSmsCount();
		int unreadMmsCount = getUnreadMmsCount();
		int unreadMsgCount = unreadSmsCount + unreadMmsCount;
		workSpace.setMessageCount(unreadMsgCount);
		workSpace.resume();
		workSpace.refresh();

		if (shouldReportToday()) {
			uploadInfo();
		}

		WidgetRefresher.refresh();
		if (PrefUtils.getInt(this, "SHOW_GUIDE_TOUCH", 0) == 1) {
			handler.sendEmptyMessage(MSG_GUIDE);
		}

		if (!isAnyDialogShowing() && System.currentTimeMillis() - PrefUtils.getInstallTime(this) > 3 * DateUtils.DAY_IN_MILLIS
				&& PrefUtils.getInt(this, "SHOW_RATE_DIALOG", 1) == 1) {
			PrefUtils.putInt(this, "SHOW_RATE_DIALOG", -1);
			PrefUtils.putBoolean(this, "SHOW_RATE_SETTING", true);
			showRateDialog();
		}

		if (!isAnyDialogShowing() && System.currentTimeMillis() - PrefUtils.getInstallTime(this) > 4 * DateUtils.DAY_IN_MILLIS
				&& PrefUtils.getInt(this, "SHOW_SHARE_DIALOG", 1) == 1) {
			PrefUtils.putInt(this, "SHOW_SHARE_DIALOG", -1);
			showShareDialog();
		}

		CityLocator.City currentAddr = CityLocator.getInstance().getSavedCity(Launcher.this);
		if (currentAddr != null) {
			if (currentAddr.city != null
					&& !currentAddr.city.equals(currentCity)) {
				currentCity = currentAddr.city;
				workSpace.onCityChanged();
			}
		}
		AdSourceManager.getInstance().setLoaded(false);
		if (System.currentTimeMillis() - Long.parseLong(PrefUtils.getString(this, "getAdSource", "0")) > DateUtils.DAY_IN_MILLIS) {
			AdSourceManager.getInstance().load(this);
			PrefUtils.putString(this, "getAdSource", "" + System.currentTimeMillis());
		}
	}

}
