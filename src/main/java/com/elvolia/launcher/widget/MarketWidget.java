/*
 * Shows a promoted app as a launcher icon and keeps it in step with a remote promotion feed. The
 * constructor builds the icon and the launch target from a cached PNG and saved prefs. A click
 * either launches the saved package or opens its download URL. checkUpdate polls the feed at most
 * once a day on a new thread, rewrites the target prefs and the two cached PNGs, then posts
 * msgUpdate to the handler. The handler applies the new title and icon, persists the item and
 * stamps the check time. The item fields are written by that background thread and read by the
 * handler and onClick.
 */
package com.elvolia.launcher.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.elvolia.launcher.ApiUrls;
import com.elvolia.launcher.AppConfig;
import com.elvolia.launcher.HttpUtil;
import com.elvolia.launcher.StorageUtils;
import com.elvolia.launcher.Analytics;
import com.elvolia.launcher.PrefUtils;
import com.elvolia.launcher.data.AppInfo;
import com.elvolia.launcher.data.AppManager;
import com.elvolia.launcher.data.ThemeManager;
import com.elvolia.launcher.iphonex.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketWidget extends BaseWidget {
    protected static String TAG = MarketWidget.class.getSimpleName();
    /**
     * Pref key for the millisecond time of the last finished check; only the handler and the
     * unchanged-feed branch of checkUpdate write it.
     */
    private final String lastUpdateKey = "last_update_market";

    public MarketWidget(Context context, AppInfo info) {
        super(context, info);
        // Kept for the handler, updateFromData and reloadIcon, which all persist the item through
        // it.
        this.context = context;
        loadIcon(context);
    }

    /**
     * Replaces any file at path with a PNG of bitmap, where the quality value 90 has no effect on
     * lossless PNG. It returns the same bitmap it was given, even when writing fails, so a
     * caller's null check tests the input and not the write. bitmap must not be null. File errors
     * are printed, not thrown.
     */
    public static Bitmap saveBitmap(Bitmap bitmap, String path) {
        File appIconFile = new File(path);
        if (appIconFile.exists()) {
            appIconFile.delete();
        }

        try (FileOutputStream out = new FileOutputStream(appIconFile)) {
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)) {
                out.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Cached final icon, already composed with its background or download mask.
     */
    public static String getMarketIconPath() {
        return StorageUtils.getIconDir() + File.separator + "OS_market.png";
    }

    public static Bitmap applyCommonBackground(Bitmap bm) {
        return AppManager.getInstance().composeIcon(bm, ThemeManager.getInstance().getThemeBitmap(R.drawable.app_common_bg), false);
    }

    /**
     * Raw downloaded icon with no background or mask, kept so reloadIcon can compose it again.
     */
    public static String getMarketOriginPath() {
        return StorageUtils.getIconDir() + File.separator + "OS_market_origin.png";
    }

    public static Bitmap applyDownloadMask(Bitmap bm) {
        return AppManager.getInstance().composeIcon(bm, ThemeManager.getInstance().getThemeBitmap(R.drawable.mask_download), true);
    }

    private void loadIcon(Context context) {
        iconWidth = AppConfig.getIconWidth();
        iconHeight = AppConfig.getIconHeight();

        // default image for market
        File appIconFile = new File(getMarketIconPath());
        // The cached PNG from an earlier checkUpdate wins over the bundled image.
        if (appIconFile.exists()) {
            iconBitmap = BitmapFactory.decodeFile(getMarketIconPath());
        } else {
            Bitmap bundledIcon = ThemeManager.getInstance().getBitmap(R.drawable.icon_vshare);
            // With no cache, the bundled image gets the common background when the saved package
            // is installed and the download mask when it is not.
            if (PrefUtils.isInstalled(context, AppInfo.getSavedPackage(context)) == true) {
                iconBitmap = applyCommonBackground(bundledIcon);
            } else {
                iconBitmap = applyDownloadMask(bundledIcon);
            }
        }

        // decodeFile yields null for an unreadable file, and the item then keeps whatever icon it
        // already had.
        if (iconBitmap != null) {
            item.icon = iconBitmap;
        }

        // The target and its name come from saved prefs, so the last checkUpdate result survives restarts.
        item.title = PrefUtils.getString(context, "market_title", item.title);
        item.packageName = AppInfo.getSavedPackage(context);
        item.activityName = AppInfo.getSavedActivity(context);
        item.downloadUrl = AppInfo.getSavedUrl(context);
    }

    @Override
    public void onClick(int x, int y) {
        if (controller.isEditMode() == false) {
            if (item != null) {
                // An empty package name or one that is not installed falls through to the download
                // path.
                if (!TextUtils.isEmpty(item.packageName) && PrefUtils.isInstalled(hostContext, item.packageName) == true) {
                    AppInfo.launchApp(hostContext, item.packageName);

                    Analytics.logAppLaunch(item.packageName);

                    // Both animation ids must be nonzero, and the cast requires hostContext to be
                    // an Activity.
                    if (enterAnim != 0 && exitAnim != 0) {
                        ((Activity) hostContext).overridePendingTransition(enterAnim, exitAnim);
                    }
                    Analytics.logEvent(Analytics.CATEGORY_PROMOTION, item.trackingName + ":Open");
                } else {
                    // With no URL the click does nothing more and the controller is not notified.
                    if (TextUtils.isEmpty(item.downloadUrl)) {
                        return;
                    }

                    Analytics.logEvent(Analytics.CATEGORY_PROMOTION, item.trackingName + ":Download");
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    String url = Analytics.buildDownloadUrl(item.downloadUrl, item.packageName);
                    intent.setData(Uri.parse(url));
                    hostContext.startActivity(intent);
                }
            }
            // Also reached when item is null. In edit mode the whole click is ignored.
            controller.onWidgetClicked(this);
        }
    }

    /**
     * Stores info.icon as it is, without background or mask, as the cached icon, then persists the
     * item and redraws.
     */
    public void updateFromData(AppInfo info) {
        setTitle(info.title);
        iconBitmap = saveBitmap(info.icon, getMarketIconPath());
        if (iconBitmap != null) {
            item.icon = iconBitmap;
            setIcon(item.icon);
        }
        AppInfo.saveItem(context, item);
        refresh();
    }

    public void checkUpdate(final Context context) {
        if (item == null) {
            return;
        }

        // check at most once a day
        String lastUpdate = PrefUtils.getString(context, lastUpdateKey, null);
        // The value is a millisecond timestamp string. A non-numeric stored value makes parseLong
        // throw here, on the caller's thread.
        if (lastUpdate != null) {
            long lastUpdateTime = Long.parseLong(lastUpdate);
            if ((new Date().getTime() - lastUpdateTime) < DateUtils.DAY_IN_MILLIS) {
                return;
            }
        }

        // The network work runs on a plain thread, and every UI change is posted to the handler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String url = ApiUrls.getPromoteUrl(context);
                Log.e("AdLoader", "apploader getpromote url = " + url);

                String result = HttpUtil.get(url);
                Log.i("AdLoader", "apploader getpromote app = " + result);
                if (result != null) {
                    JSONObject obj;
                    try {
                        obj = new JSONObject(result);
                        // The expected response shape is {"data":{"data":[app, ...]}}, and only
                        // the first app is read. An empty array throws JSONException at get(0),
                        // which is caught below and leaves the check unstamped.
                        if (obj != null && obj.has("data")) {
                            JSONObject data = obj.getJSONObject("data");
                            if (data != null && data.has("data")) {
                                JSONArray array = data.getJSONArray("data");
                                JSONObject app = (JSONObject) array.get(0);
                                item.updateTime = app.getString("update_time");

                                // An unchanged update_time only stamps the check time, so no
                                // download happens for the next day.
                                if (item.updateTime != null && item.updateTime.equals(AppInfo.getSavedUpdateTime(context))) {
                                    PrefUtils.putString(context, lastUpdateKey, "" + new Date().getTime());
                                } else {
                                    item.title = app.getString("name");
                                    item.activityName = app.getString("activity");
                                    // Package, activity and URL are written to prefs right away.
                                    // If the icon step below returns early, prefs already name the
                                    // new app while the cached icon and title stay old.
                                    AppInfo.saveActivity(context, item.activityName);
                                    item.packageName = app.getString("package");
                                    AppInfo.savePackage(context, item.packageName);
                                    item.iconUrl = app.getString("icon");
                                    item.downloadUrl = app.getString("url");
                                    AppInfo.saveUrl(context, item.downloadUrl);

                                    URL imgUrl = new URL(app.getString("icon"));
                                    HttpURLConnection httpURLConnection = (HttpURLConnection) imgUrl.openConnection();
                                    httpURLConnection.setRequestMethod("GET");
                                    // Read timeout of 10,000 ms. The body is then copied 1,024
                                    // bytes at a time.
                                    httpURLConnection.setReadTimeout(10 * 1000);

                                    byte[] iconBytes = null;
                                    if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                                        InputStream inStream = httpURLConnection.getInputStream();

                                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

                                        byte[] buffer = new byte[1024];
                                        int len = 0;
                                        while ((len = inStream.read(buffer)) != -1) {
                                            outStream.write(buffer, 0, len);
                                        }

                                        iconBytes = outStream.toByteArray();
                                        outStream.close();
                                        inStream.close();
                                    }
                                    // A failed request or bytes that are no image leave the check
                                    // unstamped, like an exception, so the next call tries again.
                                    Bitmap bm = iconBytes == null ? null : BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                                    if (bm == null) {
                                        return;
                                    }
                                    // The raw icon is saved first, so reloadIcon can compose it
                                    // again later.
                                    saveBitmap(bm, getMarketOriginPath());
                                    // Reads the package saved just above, so the background or
                                    // mask matches the new app's install state.
                                    if (PrefUtils.isInstalled(context, AppInfo.getSavedPackage(context)) == true) {
                                        item.icon = saveBitmap(applyCommonBackground(bm), getMarketIconPath());
                                    } else {
                                        item.icon = saveBitmap(applyDownloadMask(bm), getMarketIconPath());
                                    }

                                    // Only this success path reaches the handler, which writes the
                                    // daily stamp.
                                    handler.sendEmptyMessage(msgUpdate);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * The what value the handler reacts to. Other messages are ignored.
     */
    protected int msgUpdate = 0;
    /**
     * A no-argument Handler runs on the looper of the thread that built the widget, so setTitle,
     * setIcon and refresh stay off the download thread.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == msgUpdate) {
                setTitle(item.title);
                setIcon(item.icon);
                AppInfo.saveItem(context, item);
                refresh();

                // The stamp is written after the item is saved, so a check that never reaches here
                // is retried on the next call.
                PrefUtils.putString(context, lastUpdateKey, "" + new Date().getTime());
                Log.i("icon", "UPDATE_MARKET_SUCCESS!!!!");
            }
        }

    };

    private Context context;

    /**
     * Rebuilds the cached icon from the raw origin file, always with the download mask whatever
     * the install state. Any exception is caught and printed rather than thrown to the caller.
     */
    public void reloadIcon() {
        try {
            Bitmap bm = BitmapFactory.decodeFile(getMarketOriginPath());
            bm = applyDownloadMask(bm);
            iconBitmap = saveBitmap(bm, getMarketIconPath());
            if (iconBitmap != null) {
                item.icon = iconBitmap;
                setIcon(item.icon);
            }
            AppInfo.saveItem(context, item);
            refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
