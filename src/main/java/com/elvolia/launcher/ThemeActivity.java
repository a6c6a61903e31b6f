/*
 * Shows a paged, pull-to-refresh list of online themes with at most one ad row at a configured
 * position, and keeps two preference markers that tell whether newer theme data exists. initViews
 * starts an ad thread and a page-request thread. Each result reaches the main thread through the
 * handler, where parseOnlineThemes fills themes and advances page, and MSG_DONE hides the spinner,
 * attaches the adapter after the first page and refreshes the rows. Scrolling to the last row asks
 * for the next page, and a refresh resets page to 1. onResume copies the latest version marker
 * into the current one, so hasNewTheme stays false until setLatestDataVersion stores a different
 * value.
 */
package com.elvolia.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvolia.launcher.iphonex.R;
import com.elvolia.launcher.widget.RefreshableView;
import com.elvolia.launcher.data.AdConfigHolder;
import com.elvolia.launcher.data.AdStats;
import com.elvolia.launcher.data.ThemeInfo;
import com.elvolia.launcher.data.ThemeInfo2;
import com.elvolia.launcher.data.ThemeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeActivity extends Activity implements View.OnClickListener {

    private static final String TAG = ThemeActivity.class.getSimpleName();

    /**
     * Preference keys: the latest marker is written by setLatestDataVersion and the current marker
     * by updateCurrentVersion. themeIdKey is the intent extra that carries a theme id to
     * ThemeDetailActivity.
     */
    public static String latestVersionKey = "latest_data_version";
    public static String currentVersionKey = "current_data_version";
    public static String themeIdKey = "theme_id";

    private ProgressBar loadingProgressBar;
    private RefreshableView refreshableView;
    private ListView themeListView;
    private ImageView errorImageView;

    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    /**
     * Maps an image URL to the last ImageView that asked for it, so a later request for the same
     * URL replaces the entry. The callback also checks the view's tag, so a recycled view now
     * showing another row is not given this bitmap.
     */
    private HashMap<String, ImageView> pendingImageViews = new HashMap<String, ImageView>();

    /**
     * themes is changed only on the main thread in parseOnlineThemes, where the adapter also reads
     * it. adThemes is filled on the ad thread.
     */
    private ArrayList<ThemeInfo2> themes = new ArrayList<ThemeInfo2>();
    ArrayList<ThemeInfo> adThemes = new ArrayList<ThemeInfo>();
    private ThemeAdapter adapter;

    /**
     * 列宽的高度和列宽度
     */
    private int columnWidth, itemHeight;
    /**
     * The one ad picked at random by the ad thread. While it is null, every adapter check leaves
     * out the ad row.
     */
    private ThemeInfo adTheme;
    private String cacheDir;
    private boolean adLoaded = false;
    /**
     * Set only after a page parses successfully. MSG_DONE hides the spinner only when this is
     * true, so an ad load that finishes first just refreshes the list.
     */
    private boolean onlineLoaded = false;
    /**
     * Ensures the image-shown report for the ad is sent at most once per activity instance.
     */
    private boolean adReported = false;
    /**
     * Set to true when a request starts and to false once a non-null reply is being parsed.
     * MSG_DONE then hides any earlier error image.
     */
    private boolean connected = true;
    private final int MSG_DONE = 1;
    private final int MSG_ERROR = 2;
    private String localVersion;

    public static void setLatestDataVersion(String version){
        LaucherApplication app = LaucherApplication.getInstance();
        PrefUtils.putString(app, latestVersionKey, version);
        Log.e(TAG,"checkHasNewTheme  setLatestDataVersion  write latestVersion = " + version);
    }

    /**
     * Returns true when either marker is missing or the two differ, and false only when both are
     * stored and equal. Example: current "3" and latest "4" give true; after onResume copies "4"
     * into current, the result is false.
     */
    public static boolean hasNewTheme(){
        LaucherApplication app = LaucherApplication.getInstance();
        String curVersion = PrefUtils.getString(app, currentVersionKey, null);
        if(curVersion == null){
            Log.e(TAG,"checkHasNewTheme  true  read curVersion == null");
            return true;
        }else{
            String latestVersion = PrefUtils.getString(app, latestVersionKey, null);
            if(latestVersion == null){
                Log.e(TAG,"checkHasNewTheme  true  read latestVersion == null");
                return true;
            }
            if(latestVersion.equals(curVersion)){
                Log.e(TAG,"checkHasNewTheme  false  equals");
                return false;
            }else{
                Log.e(TAG,"checkHasNewTheme  true");
                return true;
            }
        }
    }

    /**
     * Built during activity construction on the main thread, so its messages and posted runnables
     * run on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DONE:
                    if (loadingProgressBar != null && onlineLoaded) {
                        loadingProgressBar.setVisibility(View.INVISIBLE);
                        // page is 2 only just after page 1 was parsed, so the adapter is attached
                        // once the first data arrives. A refresh also ends at page 2 and attaches
                        // it again.
                        if (page == 2) {
                            themeListView.setAdapter(adapter);
                        }
                    }
                    if (!connected) {
                        errorImageView.setVisibility(View.INVISIBLE);
                    }
                    notifyAdapter();
                    refreshableView.finishRefresh();
                    break;
                case MSG_ERROR:
                    refreshableView.finishRefresh();
                    // The error image appears only while the spinner is still showing, that is
                    // before any page has loaded. Later failures only end the refresh animation.
                    if (loadingProgressBar != null && loadingProgressBar.getVisibility() == View.VISIBLE) {
                        loadingProgressBar.setVisibility(View.INVISIBLE);
                        errorImageView.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private void initViews() {
        inflater = LayoutInflater.from(this);
        loadingProgressBar = findViewById(R.id.loading_progressbar);
        errorImageView = findViewById(R.id.img_connect_error);
        refreshableView = findViewById(R.id.refreshable_view);
        themeListView = findViewById(R.id.listview_theme);
        adapter = new ThemeAdapter();

        findViewById(R.id.selector_downloaded).setOnClickListener(this);

        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.VISIBLE);
        }
        // Ad loading starts before the first page request, and each sends its own MSG_DONE.
        loadAdThemes();

        int width = AppConfig.getScreenWidth();
        int height = AppConfig.getScreenHeight();
        // Two columns share the width minus 30 px of margins, and the height keeps a 720:1280
        // ratio. Example: width 1080 gives columnWidth 525 and itemHeight 525*1280/720 = 933 after
        // integer division.
        columnWidth = (width - 30) / 2;
        itemHeight = (columnWidth * 1280 / 720);
        themeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A page is requested only when scrolling stops with the last row visible. That
                // count includes the ad row. Repeated triggers before a reply are harmless,
                // because a stale reply is dropped during parsing.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == (view.getCount() - 1)) {
                    loadNextPage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        refreshableView.setOnRefreshListener(new RefreshableView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // page is reset before the request, so page 1 is fetched and parsing clears the
                // old list.
                page = 1;
                loadOnlineThemesAsync(ThemeActivity.this);
            }
        }, 0);
        loadOnlineThemesAsync(this);
    }

    /**
     * Runs on a worker thread because the HTTP GET blocks. requested records the page that was
     * asked for, so the reply can be checked against the current page later.
     */
    private void loadOnlineThemes(Context context){
        connected = true;
        final int requested = page;
        final String result = HttpUtil.get(ApiUrls.getThemeListUrl()+"?page="+requested);
        // Parsing is posted to the main thread, so every change to themes and page is serialised
        // with the adapter's reads.
        handler.post(new Runnable() {
            public void run() {
                parseOnlineThemes(result, requested);
            }
        });
    }

    /** Runs on the main thread, where the adapter reads themes. */
    private void parseOnlineThemes(String result, int requested) {
        Log.e(TAG,"getOnlineThemes  result="+result);
        // A reply for a page that is no longer the next one (another load got it first, or a
        // refresh restarted paging) is dropped, so no page is added twice.
        if (requested != page) {
            return;
        }
        // A null result is treated as a failed request. page is left unchanged, so the next
        // attempt asks for the same page.
        if(result == null) {
            handler.sendEmptyMessage(MSG_ERROR);
            return;
        }
        connected = false;
        try {
            // The reply is an object whose "data" value is read as text and parsed again. The
            // inner object's "data" array holds the theme entries.
            JSONObject root = new JSONObject(result);
            if(root == null || !root.has("data")) {
                handler.sendEmptyMessage(MSG_ERROR);
                return;
            }
            String dataObj = root.getString("data");
            if(dataObj == null) return;
            JSONObject dataRoot = new JSONObject(dataObj);
            if(dataRoot == null || !dataRoot.has("data")) {
                handler.sendEmptyMessage(MSG_ERROR);
                return;
            }
            JSONArray arrayData = dataRoot.getJSONArray("data");
            if(arrayData == null) return;
            ArrayList<ThemeInfo2> parsed = new ArrayList<ThemeInfo2>();
            for (int i = 0; i < arrayData.length(); i++) {
                ThemeInfo2 theme = new ThemeInfo2();
                JSONObject obj = (JSONObject) arrayData.get(i);
                // Every key read here is required. A missing key or wrong type throws
                // JSONException, which ends the parse for the whole page.
                theme.id = obj.getString("theme_id");
                theme.name = obj.getString("name");
                theme.bannerUrl = obj.getString("banner");
                theme.description = obj.getString("describe");
                theme.downloadUrl = obj.getString("theme");
                theme.showUrl = obj.getString("show");
                theme.size = obj.getString("size");
                theme.version = obj.getString("version");
                theme.likeCount = obj.getInt("like");
                theme.downloadCount = obj.getInt("download");
                JSONArray arrayBreviary = obj.getJSONArray("breviary");
                if(arrayBreviary != null) {
                    theme.screenshotUrls.clear();
                    for (int j=0; j<arrayBreviary.length(); j++) {
                        String url = (String) arrayBreviary.get(j);
                        theme.screenshotUrls.add(url);
                    }
                }
                parsed.add(theme);
                // Registration happens entry by entry. Entries parsed before a failing one stay in
                // ThemeManager even though the page itself is discarded.
                ThemeManager.getInstance().put(theme.id, theme);
            }
            // page 1 means first load or refresh, so earlier pages are dropped. Later pages
            // append. A bad entry throws above, which leaves the list and page as they were.
            if(page == 1){
                themes.clear();
            }
            page++;
            themes.addAll(parsed);
        } catch (JSONException e) {
            handler.sendEmptyMessage(MSG_ERROR);
            e.printStackTrace();
            return;
        }
        // Only a fully parsed page reaches this point. onlineLoaded is never reset afterwards.
        onlineLoaded = true;
        handler.sendEmptyMessage(MSG_DONE);
    }

    /**
     * The request runs off the main thread; its answer is parsed on the main thread and reaches
     * the UI through handler messages.
     */
    public void loadOnlineThemesAsync(final Context context){
        Thread t = new Thread(){
            @Override
            public void run() {
                loadOnlineThemes(context);
            }
        };
        t.start();
    }

    private void loadAdThemes() {
        // Loads ads through AdStats into adThemes, picks one at random as adTheme and reports it
        // with code 120.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                adThemes.clear();
                ArrayList<ThemeInfo> ads = AdStats.loadThemes(cacheDir, "YOUR_AD_APP_ID", "com.example.launcherhd", 10);
                if (ads != null && ads.size() > 0) {
                    adThemes.addAll(ads);
                    if (adThemes.size() > 0) {
                        Random rnd = new Random();
                        // nextInt(size) gives an index from 0 to size-1, and size is known to be
                        // greater than 0 here.
                        int pos = rnd.nextInt(adThemes.size());
                        adTheme = adThemes.get(pos);
                        AdStats.report(cacheDir, adTheme, 120);
                    }
                }
                adLoaded = true;
                // Sent even when no ad was found, so the adapter re-checks whether an ad row
                // exists.
                handler.sendEmptyMessage(MSG_DONE);
            }
        });
        t.start();
    }

    private int page = 1;

    private void loadNextPage() {
        loadOnlineThemesAsync(this);
    }

    private void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * With the ad at position P, rows 0 to P-1 show themes 0 to P-1, row P shows the ad, and each
     * later row shows themes[position-1]. Example: P=2 with 5 themes gives 6 rows; row 3 shows
     * themes[2] and row 5 shows themes[4]. getCount adds the ad row only when more than P themes
     * are loaded.
     */
    private class ThemeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // one extra row for the ad when it fits into the list
            if (adTheme != null && AdConfigHolder.AdConfig.isAdEnabled() && (themes.size() > 0) && (themes.size() > AdConfigHolder.AdConfig.getAdPosition())) {
                return themes.size() + 1;
            } else {
                return themes.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The ad row gets its own view type, so the list hands getView only recycled views of
            // the matching layout. The tag casts below depend on this.
            if (adTheme != null && AdConfigHolder.AdConfig.isAdEnabled()) {
                if (position == AdConfigHolder.AdConfig.getAdPosition()) {
                    return 1;
                }
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThemeViewHolder holder = null;
            AdViewHolder adHolder = null;
            if (convertView == null) {
                // This repeats getItemViewType's test, so the layout and holder type always match
                // the view type the list reported.
                if (adTheme != null && AdConfigHolder.AdConfig.isAdEnabled() && position == AdConfigHolder.AdConfig.getAdPosition()) {
                    convertView = inflater.inflate(R.layout.item_ad_view, null);
                    adHolder = new AdViewHolder();
                    adHolder.adImage = convertView.findViewById(R.id.image_ad_item_main);
                    adHolder.adName = convertView.findViewById(R.id.txt_ad_item_name);
                    convertView.setTag(adHolder);
                } else {
                    convertView = inflater.inflate(R.layout.theme_list_item, null);
                    holder = new ThemeViewHolder();
                    holder.title = convertView.findViewById(R.id.title);
                    holder.pic = convertView.findViewById(R.id.pic);
                    holder.heartCount = convertView.findViewById(R.id.txt_theme_item_heart);
                    holder.downloadCount = convertView.findViewById(R.id.txt_theme_item_download);
                    convertView.setTag(holder);
                }
            } else {
                if (adTheme != null && AdConfigHolder.AdConfig.isAdEnabled() && position == AdConfigHolder.AdConfig.getAdPosition()) {
                    adHolder = (AdViewHolder) convertView.getTag();
                } else {
                    holder = (ThemeViewHolder) convertView.getTag();
                }
            }
            if (adTheme != null && AdConfigHolder.AdConfig.isAdEnabled() && position == AdConfigHolder.AdConfig.getAdPosition()) {
                adHolder.adImage.setImageResource(R.drawable.loading_img);
                // The tag holds the URL this view currently expects. onImageLoaded compares it
                // with the URL of the loaded bitmap.
                adHolder.adImage.setTag(adTheme.imageUrl);
                adHolder.adName.setText(adTheme.title);
                if (adTheme != null && AdConfigHolder.AdConfig.isAdEnabled()) {
                    if (imageLoader == null) {
                        imageLoader = new ImageLoader();
                    }
                    pendingImageViews.put(adTheme.imageUrl, adHolder.adImage);
                    imageLoader.loadImage(adTheme.imageUrl, imageCallback);
                }
                convertView.setOnClickListener(adClickListener);
            } else {
                ThemeInfo2 theme = null;
                if (adTheme != null && AdConfigHolder.AdConfig.isAdEnabled() && position > AdConfigHolder.AdConfig.getAdPosition()) {
                    // Rows after the ad slot move back by one to skip the ad row.
                    theme = themes.get(position -1);
                } else {
                    theme = themes.get(position);
                }
                // A placeholder is set before any load, so a recycled view does not show the
                // previous row's picture in the meantime.
                holder.pic.setImageResource(R.drawable.loading_img);
                holder.theme = theme;
                holder.title.setText(theme.name);
                holder.heartCount.setText(""+theme.likeCount);
                holder.downloadCount.setText(""+theme.downloadCount);
                holder.pic.setTag(theme.bannerUrl);
                // A theme with a localPath is shown from that URI without any network load.
                if(theme.localPath != null){
                    Uri uri = Uri.parse(theme.localPath);
                    holder.pic.setImageURI(uri);
                }else{
                    if(theme.showUrl != null) {
                        if (imageLoader == null) {
                            imageLoader = new ImageLoader();
                        }
                        pendingImageViews.put(theme.bannerUrl, holder.pic);
                        imageLoader.loadImage(theme.bannerUrl, imageCallback);
                    }
                }
                convertView.setOnClickListener(themeClickListener);
            }
            return convertView;
        }
    }

    ImageLoader.ImageLoadCallback imageCallback = new ImageLoader.ImageLoadCallback() {
        @Override
        public void onLoadStart() {

        }

        @Override
        public void onImageLoaded(String url, Bitmap bitmap) {
            // A bitmap is applied only if the view registered for this URL still has that URL as
            // its tag. The first ad image shown this way is reported with code 18, once per
            // activity instance.
            if (bitmap != null) {
                ImageView imageView = pendingImageViews.get(url);
                if (imageView != null) {
                    String key = (String) imageView.getTag();
                    if (key != null && key.equals(url)) {
                        imageView.setImageBitmap(bitmap);
                        if (!adReported && adTheme != null && key.equals(adTheme.imageUrl)) {
                            AdStats.report(cacheDir, adTheme, 18);
                            adReported = true;
                        }
                    }
                }
            }
        }

        @Override
        public ImageLoader.ImageLoadResult getResult() {
            return null;
        }
    };

    View.OnClickListener themeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The holder set as the row's tag carries the theme, so the clicked row's id goes to
            // the detail screen.
            ThemeViewHolder holder = (ThemeViewHolder) v.getTag();
            if (holder != null) {
                Intent intent = new Intent(ThemeActivity.this, ThemeDetailActivity.class);
                intent.putExtra(themeIdKey, holder.theme.id);
                startActivity(intent);
            }
        }

    };

    View.OnClickListener adClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AdViewHolder holder = (AdViewHolder) v.getTag();
            if (holder != null) {
                // Reports the click with code 8, then opens the ad's clickUrl with an ACTION_VIEW
                // intent.
                if (adTheme != null) {
                    AdStats.report(cacheDir, adTheme, 8);
                    Uri uri = Uri.parse(adTheme.clickUrl);
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                    adapter.notifyDataSetChanged();
                }

            }
        }
    };

    class ThemeViewHolder {
        public ThemeInfo2 theme;
        public TextView title;
        public ImageView pic;
        public TextView heartCount;
        public TextView downloadCount;
    }

    class AdViewHolder {
        ImageView adImage;
        TextView adName;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The downloaded-themes button logs an analytics event and opens the local downloads
        // screen.
        if (id == R.id.selector_downloaded) {
            Analytics.logEvent(Analytics.CATEGORY_WIDGET, "ThemeDownload");
            startActivity(new Intent(this, ThemeLocalDownloadActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.theme_list_layout);
        Log.d("Activity", getClass().getName());
        // cacheDir must be set before initViews, because the ad thread started there passes it to
        // AdStats.
        cacheDir = AdStats.getCacheDir(this);
        initViews();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageLoader != null) {
            imageLoader.setCancelListener(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ActivityStats.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityStats.onResume(this);

        // Re-reads the local version and redraws the rows, then marks the latest data version as
        // seen.
        localVersion = ThemeManager.getInstance().getLocalVersion();
        adapter.notifyDataSetChanged();
        updateCurrentVersion();
    }

    /**
     * Copies the latest marker into the current marker, so hasNewTheme returns false until a
     * different latest value is stored. When no latest marker exists, nothing is written.
     */
    private void updateCurrentVersion(){
        LaucherApplication app = LaucherApplication.getInstance();
        String latestVersion = PrefUtils.getString(app, latestVersionKey, null);
        if(latestVersion == null){
            Log.e(TAG,"checkHasNewTheme  true  read latestVersion == null");
            return;
        }
        PrefUtils.putString(app, currentVersionKey, latestVersion);
        PrefUtils.putString(app, latestVersionKey, latestVersion);
        Log.e(TAG,"checkHasNewTheme  updateCurrentDataVersion  write curVersion = " + latestVersion);
    }
}
