/*
 * Shows a paged, pull-to-refresh list of online wallpaper categories, with an optional ad row at a
 * configured position. Each load runs on a new worker thread that fetches one page of JSON and
 * posts it to the main thread, where it is parsed into the shared wallpapers list. The list is
 * then refreshed through the two handler messages. Row images are fetched by a lazily created
 * ImageLoader; URL-keyed views and view tags make sure each result lands only on the row that
 * still shows that URL. Tapping a category opens WallpaperFallActivity, and tapping the ad opens
 * its link.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvolia.launcher.data.AdStats;
import com.elvolia.launcher.data.ThemeInfo;
import com.elvolia.launcher.data.WallpaperCategory;
import com.elvolia.launcher.data.AdConfigHolder.AdConfig;
import com.elvolia.launcher.iphonex.R;
import com.elvolia.launcher.widget.RefreshableView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperActivityOnline extends Activity implements OnClickListener {


    private ProgressBar loadingBar;
    private WallpaperAdapter adapter;
    /**
     * Category rows in list order. Each parsed page is appended here, and a page-1 reply clears it
     * first; it is read and written only on the main thread.
     */
    private ArrayList<WallpaperCategory> wallpapers = new ArrayList<WallpaperCategory>();

    private RefreshableView refreshableView;
    private ImageView errorImage;
    private ListView listView;
    private ImageLoader imageLoader;
    /**
     * Maps an image URL to the ImageView last bound to it. If two rows share a URL, the later put
     * replaces the earlier view, so only that row receives the bitmap.
     */
    private HashMap<String, ImageView> pendingViews = new HashMap<String, ImageView>();
    private boolean pending = false;
    private boolean dataLoaded = false;
    /**
     * parsePage clears this once any reply arrives, so msgLoaded then hides the error image left
     * by an earlier failure.
     */
    private boolean connected = true;
    /**
     * Makes the ad impression report fire at most once per activity instance, however often the ad
     * image reloads.
     */
    private boolean adReported = false;
    private ThemeInfo adItem;
    ArrayList<ThemeInfo> adItems = new ArrayList<ThemeInfo>();
    /**
     * Key passed to every AdStats.report call; set in onCreate before any row can be drawn.
     */
    private String cacheKey;

    private final int msgLoaded = 4;
    private final int msgFailed = 5;

    /**
     * Created during field initialisation on the main thread, so both messages update views on the
     * main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case msgLoaded:
                    if (loadingBar != null && dataLoaded) {
                        loadingBar.setVisibility(View.INVISIBLE);

                        // page is 2 only right after page 1 has parsed, so the adapter is attached
                        // to the list after the first load and again after each refresh.
                        if (page == 2) {
                            listView.setAdapter(adapter);
                        }
                    }

                    if (!connected) {
                        errorImage.setVisibility(View.INVISIBLE);
                    }

                    adapter.notifyDataSetChanged();
                    refreshableView.finishRefresh();
                    break;
                case msgFailed:
                    refreshableView.finishRefresh();
                    // The loading bar is visible only until the first page succeeds, so the error
                    // image appears only when nothing has loaded yet. Later failures just end the
                    // refresh.
                    if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) {
                        loadingBar.setVisibility(View.INVISIBLE);
                        errorImage.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    private void initViews() {
        loadingBar = findViewById(R.id.loading_progressbar);
        refreshableView = findViewById(R.id.refreshable_view);
        errorImage = findViewById(R.id.img_connect_error);
        listView = findViewById(R.id.wallpaper_listview);
        adapter = new WallpaperAdapter();
        findViewById(R.id.back_btn).setOnClickListener(this);

        if (loadingBar != null) {
            loadingBar.setVisibility(View.VISIBLE);
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loading the next page when scrolling stops on the last row gives endless paging.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                    loadNextPage();
                }
            }
        });
        // Pull-to-refresh restarts paging. For example, with page at 3, it becomes 1; a late reply
        // for page 3 is then dropped, and the page-1 reply clears the list and sets page to 2.
        refreshableView.setOnRefreshListener(new RefreshableView.OnRefreshListener() {
            public void onRefresh() {
                page = 1;
                loadAsync(WallpaperActivityOnline.this);
            }
        }, 0);

        loadAsync(WallpaperActivityOnline.this);
    }

    /**
     * Number of the next page to request, starting at 1; written only on the main thread.
     */
    private int page = 1;

    private void loadNextPage() {
        loadAsync(WallpaperActivityOnline.this);
    }

    /**
     * Runs on a worker thread started by loadAsync. Synchronized so that scroll and
     * pull-to-refresh requests run one at a time; parsePage advances page.
     */
    private synchronized void loadPage(Context context) {
        // The page number is captured with the request so parsePage can tell whether the reply is
        // still wanted.
        final int requested = page;
        String pageurl = ApiUrls.getWallpaperUrl();
        // For page 3 this requests the wallpaper URL with "?page=3" appended.
        pageurl = pageurl + "?page=" + requested;
        connected = true;
        final String json = HttpUtil.get(pageurl);
        // Parsing is handed to the main thread, and the lock is released as soon as the post is
        // queued, not when the parse finishes.
        handler.post(new Runnable() {
            public void run() {
                parsePage(json, requested);
            }
        });
    }

    /** Runs on the main thread, where the adapter reads wallpapers. */
    private void parsePage(String json, int requested) {
        // A reply for a page that is no longer the next one (a refresh restarted paging, or
        // another load got it first) is dropped, so no page is added twice.
        if (requested != page) {
            return;
        }

        if (json == null) {
            handler.sendEmptyMessage(msgFailed);
            return;
        } else {
            connected = false;

            Log.e("getInternalWallpaperInfos", "+++++++++" + json);
            try {
                JSONObject root = new JSONObject(json);

                // A reply without the data posts msgFailed, like one that does not parse.
                if (root == null || !root.has("data")) {
                    handler.sendEmptyMessage(msgFailed);
                    return;
                }

                // The inner payload is read as text and parsed again just below.
                String data = root.getString("data");

                if (data == null) {
                    return;
                }

                // The category list is wrapped in a second "data" object
                root = new JSONObject(data);

                if (root == null || !root.has("data")) {
                    handler.sendEmptyMessage(msgFailed);
                    return;
                }

                JSONArray array = root.getJSONArray("data");
                JSONObject obj = null;
                WallpaperCategory item = null;

                if (array == null) {
                    return;
                }

                ArrayList<WallpaperCategory> parsed = new ArrayList<WallpaperCategory>();
                // Every entry must have all four keys. A single missing key throws JSONException,
                // which drops the whole page: nothing is added and page does not advance.
                for (int i = 0; i < array.length(); i++) {
                    item = new WallpaperCategory();
                    obj = (JSONObject) array.get(i);
                    item.categoryId = obj.getString("category_id");
                    item.picture = obj.getString("picture");
                    item.amount = obj.getString("amount");
                    item.categoryName = obj.getString("category_name_en");
                    parsed.add(item);
                }

                // A reply for page 1 (the first load or a refresh) replaces the list instead of
                // extending it.
                if (page == 1) {
                    wallpapers.clear();
                }

                // page is the next page to request. It advances only once the whole page has
                // parsed, so a failed request retries the same page.
                page++;
                wallpapers.addAll(parsed);
            } catch (JSONException e) {
                handler.sendEmptyMessage(msgFailed);
                e.printStackTrace();
                return;
            }
            // Set just before msgLoaded, which needs it to hide the loading bar.
            dataLoaded = true;
            handler.sendEmptyMessage(msgLoaded);
        }

    }

    /**
     * Each call starts a new thread. Overlapping calls wait on loadPage's lock, and when two of
     * them capture the same page, the second reply is dropped by parsePage.
     */
    public void loadAsync(final Context context) {
        new Thread() {
            public void run() {
                loadPage(context);
            }
        }.start();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // A view with id 10101 opens the system chooser over apps that handle
        // ACTION_SET_WALLPAPER, titled with the choose_wallpaper string.
        if (id == 10101) {
            Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INTENT, intent);
            chooser.putExtra(Intent.EXTRA_TITLE, this
                    .getString(R.string.choose_wallpaper));
            startActivity(chooser);
        } else if (id == R.id.back_btn) {
            finish();
        }

    }

    /**
     * Stored as the row view's tag so recycled rows skip findViewById and the click listener can
     * reach the bound category.
     */
    class WallpaperHolder {
        WallpaperCategory item;
        ImageView thumb;
        TextView name;
        TextView amount;
    }

    class AdHolder {
        ThemeInfo adItem;
        ImageView image;
        TextView title;
    }

    /**
     * Rows come from wallpapers, with one extra ad row inserted at AdConfig's ad position when an
     * ad item is present and ads are enabled.
     */
    private class WallpaperAdapter extends BaseAdapter {

        /**
         * The ad row is counted only when there are more categories than the ad position. For
         * example, 10 categories with ad position 3 gives 11 rows; with ad position 12 it gives
         * 10.
         */
        public int getCount() {
            if (adItem != null && AdConfig.isAdEnabled() && wallpapers.size() > 0
                    && wallpapers.size() > AdConfig.getAdPosition()) {
                return wallpapers.size() + 1;
            }
            return wallpapers.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Giving the ad position its own view type means ListView hands back a recycled ad view
         * only for the ad row, so the holder cast on a reused convertView matches the row's kind.
         */
        public int getItemViewType(int position) {
            if (adItem != null && AdConfig.isAdEnabled() && position == AdConfig.getAdPosition()) {
                return 1;
            }

            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            AdHolder ad = null;
            WallpaperHolder wp = null;

            if (convertView == null) {
                if (adItem != null && AdConfig.isAdEnabled() && position == AdConfig.getAdPosition()) {
                    convertView = LayoutInflater.from(WallpaperActivityOnline.this).inflate(
                            R.layout.item_ad_view, null);

                    ad = new AdHolder();
                    ad.image = convertView.findViewById(R.id.image_ad_item_main);
                    ad.title = convertView.findViewById(R.id.txt_ad_item_name);
                    convertView.setTag(ad);

                } else {
                    convertView = LayoutInflater.from(WallpaperActivityOnline.this).inflate(
                            R.layout.item_wall_paper_list, null);

                    wp = new WallpaperHolder();
                    wp.thumb = convertView.findViewById(R.id.img_main);
                    wp.name = convertView.findViewById(R.id.txt_cat_name);
                    wp.amount = convertView.findViewById(R.id.txt_cat_amount);

                    convertView.setTag(wp);
                }
            } else {
                if (adItem != null && AdConfig.isAdEnabled() && position == AdConfig.getAdPosition()) {
                    ad = (AdHolder) convertView.getTag();
                } else {
                    wp = (WallpaperHolder) convertView.getTag();
                }
            }

            if (adItem != null && AdConfig.isAdEnabled() && position == AdConfig.getAdPosition()) {
                ad.image.setImageResource(R.drawable.loading_img);
                ad.adItem = adItem;
                // The URL tag lets onImageLoaded discard a bitmap that arrives after this view has
                // been rebound to another URL.
                ad.image.setTag(adItem.imageUrl);
                ad.title.setText(adItem.title);
                if (adItem != null && AdConfig.isAdEnabled()) {
                    if (imageLoader == null) {
                        imageLoader = new ImageLoader();
                    }
                    // The view is registered under its URL before the load starts, so the callback
                    // can find it even if the image comes back at once.
                    pendingViews.put(adItem.imageUrl, ad.image);
                    imageLoader.loadImage(adItem.imageUrl, imageListener);
                }
                convertView.setOnClickListener(adClickListener);
            } else {

                wp.thumb.setImageResource(R.drawable.loading_img);
                WallpaperCategory item;
                // Items after the ad slot are shifted by one
                if (adItem == null || !AdConfig.isAdEnabled() || position <= AdConfig.getAdPosition()) {
                    item = wallpapers.get(position);
                } else {
                    item = wallpapers.get(position - 1);
                }
                wp.item = item;
                wp.thumb.setTag(item.picture);
                wp.name.setText(item.categoryName);
                wp.amount.setText(item.amount);
                if (item.picture != null) {
                    if (imageLoader == null) {
                        imageLoader = new ImageLoader();
                    }
                    pendingViews.put(item.picture, wp.thumb);
                    imageLoader.loadImage(item.picture, imageListener);
                }
                convertView.setOnClickListener(categoryClickListener);
            }
            return convertView;
        }
    }

    ImageLoader.ImageLoadCallback imageListener = new ImageLoader.ImageLoadCallback() {

        public void onLoadStart() {
        }

        @Override
        public void onImageLoaded(String url, Bitmap bmp) {
            if (bmp != null) {

                ImageView imageView = pendingViews.get(url);

                if (imageView != null) {
                    String tag = (String) imageView.getTag();
                    // Ignore results for views that were recycled to another URL
                    if (tag.equals(url)) {
                        imageView.setImageBitmap(bmp);

                        // The impression is reported only when the ad image is actually shown in
                        // its view, and only the first time that happens.
                        if (!adReported && adItem != null && tag.equals(adItem.imageUrl)) {

                            AdStats.report(cacheKey, adItem, 18);
                            Log.e("InmobiHelper", tag + "||" + adItem.clickUrl);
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader exists only if getView ran; its cancel listener is cleared when the activity
        // goes away.
        if (imageLoader != null) {
            imageLoader.setCancelListener(null);
        }
    }

    OnClickListener categoryClickListener = new OnClickListener() {
        public void onClick(View view) {
            // The tag set in getView carries the category, so a tap sends its id and English name
            // to WallpaperFallActivity; a null id does nothing.
            WallpaperHolder holder = ((WallpaperHolder) view.getTag());
            if (holder != null) {
                String categoryId = holder.item.categoryId;
                if (categoryId != null) {
                    Intent intent = new Intent();
                    intent.setClass(WallpaperActivityOnline.this, WallpaperFallActivity.class);
                    intent.putExtra(WallpaperFallActivity.CAT_ID_KEY, categoryId);
                    intent.putExtra(WallpaperFallActivity.CAT_NAME_KEY, holder.item.categoryName);
                    startActivity(intent);
                }
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView adds content; Android
        // rejects the request after that.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wallpaper_seting_online_layout);
        Log.d("Activity", this.getClass().getName());
        // Fetched before initViews starts loading, so the ad reports made from rows always have a
        // key.
        this.cacheKey = AdStats.getKey(this);

        initViews();
    }

    public void onPause() {
        super.onPause();
        ActivityStats.onPause(this);
    }

    public void onResume() {
        super.onResume();
        ActivityStats.onResume(this);
        // Redraws rows on return to the activity, rebinding images and the ad row to the current
        // data.
        adapter.notifyDataSetChanged();

    }


    OnClickListener adClickListener = new OnClickListener() {
        public void onClick(View view) {
            AdHolder holder = ((AdHolder) view.getTag());
            if (holder != null && holder.adItem != null) {
                // The click is reported before the ad link is opened with ACTION_VIEW.
                AdStats.report(cacheKey, holder.adItem, 8);
                Uri uri = Uri.parse(holder.adItem.clickUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                adapter.notifyDataSetChanged();
            }
        }
    };

}
