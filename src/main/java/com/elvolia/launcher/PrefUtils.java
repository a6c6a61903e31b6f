/*
 * Wraps the default SharedPreferences with typed get and put helpers whose writes go through
 * apply. It also gathers device facts such as screen size, total RAM, network type, Android ID, IP
 * address, language and model. Package lookups catch every exception and return false, 0 or an
 * empty string instead. getTotalRam reads from the application instance rather than a passed
 * context, so that instance must already exist.
 */
package com.elvolia.launcher;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONObject;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

public class PrefUtils {

	private static SharedPreferences prefs(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static String getString(Context ctx, String key, String def) {
		return prefs(ctx).getString(key, def);
	}

	public static void putString(Context ctx, String key, String value) {
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a read right after returns the new value. Write failures are not reported.
		prefs(ctx).edit().putString(key, value).apply();
	}

	public static int getInt(Context ctx, String key, int def) {
		return prefs(ctx).getInt(key, def);
	}

	public static void putInt(Context ctx, String key, int value) {
		prefs(ctx).edit().putInt(key, value).apply();
	}

	public static boolean getBoolean(Context ctx, String key, boolean def) {
		return prefs(ctx).getBoolean(key, def);
	}

	public static void putBoolean(Context ctx, String key, boolean value) {
		prefs(ctx).edit().putBoolean(key, value).apply();
	}

	public static boolean isInstalled(Context ctx, String pkg) {
		try {
			// Any exception from the lookup counts as not installed, not only an absent package.
			ctx.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isFirstLaunch(Context ctx) {
		// Reads true until setFirstLaunch stores false.
		return getBoolean(ctx, "first_launch", true);
	}

	public static void setFirstLaunch(Context ctx, boolean first) {
		putBoolean(ctx, "first_launch", first);
	}

	public static long getInstallTime(Context ctx) {
		try {
			// The time our own package was first installed, in milliseconds since the epoch; 0 if
			// the lookup fails.
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).firstInstallTime;
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getScreenSize(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		// Pixels in the current orientation, for example "1080x2340".
		return dm.widthPixels + "x" + dm.heightPixels;
	}

	public static long getTotalRam() {
		ActivityManager am = (ActivityManager) LaucherApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		// Total device memory in bytes.
		return info.totalMem;
	}

	public static String getExtraInfo(Context ctx) {
		// JSONObject.quote escapes and wraps each value in quotes, so the result is valid JSON
		// such as {"brand":"b","model":"m"}.
		return "{\"brand\":" + JSONObject.quote(Build.BRAND) + ",\"model\":" + JSONObject.quote(Build.MODEL) + "}";
	}

	public static String getDefaultHome(Context ctx) {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo ri = ctx.getPackageManager().resolveActivity(home, 0);
		// Returns the package of the activity the system would start for the home intent. No
		// match, or no activity info, gives an empty string.
		return ri == null || ri.activityInfo == null ? "" : ri.activityInfo.packageName;
	}

	public static boolean isWifi(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// False when there is no active network; only the legacy TYPE_WIFI type counts.
		return ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static String getDeviceId(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isRooted() {
		// Only checks whether an su binary exists at these two fixed paths.
		return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getAppVersion(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getIpAddress() {
		try {
			// Returns the first non-loopback IPv4 address in interface enumeration order, skipping
			// IPv6 addresses. An empty string means none was found or the enumeration threw.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		return "";
	}

	public static String getLanguage(Context ctx) {
		// The primary locale's language code, such as "en".
		return ctx.getResources().getConfiguration().locale.getLanguage();
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}
}
