/*
 * Shows one theme's details, chosen by the theme id in the launching intent, and lets the user
 * download, update, apply or like it. Downloads and stat requests run on plain threads, which
 * report back through `handler` messages so the import, refresh, apply and toasts happen on the
 * main thread. `updateDownloadButton` works out the button label from the current theme id, the
 * `downloading` flag and `installedVersion` against `theme.version`. It is called after each state
 * change and in `onResume`. `onCreate` must run `loadThemeFromIntent` before `initViews`, and
 * `initViews` before `loadAd`, because each step uses fields the one before it sets.
 */
package com.elvolia.launcher;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.elvolia.launcher.data.ThemeInfo2;
import com.elvolia.launcher.data.ThemeManager;
import com.elvolia.launcher.iphonex.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeDetailActivity extends Activity implements View.OnClickListener {

    private ThemeInfo2 theme;         // The theme to show details
    private TextView downloadButton;    // To apply / download / download and apply theme
    ImageLoader imageLoader;        // To load the gallery images
    private LinearLayout galleryLayout; // To show gallery
    private FrameLayout adContainer;    // To show the ad
    /**
     * Set to true by `startDownload` and back to false by the download thread when
     * `HttpUtil.download` returns. While true, the button shows the downloading text and is
     * disabled.
     */
    private boolean downloading;        // is downloading ?
    /**
     * Written on the download thread and read on the main thread by `onDownloadFinished` after
     * `msgReload` arrives.
     */
    private String themeFilePath;       // saved theme file path
    /**
     * Stays null when `ThemeManager.getThemeInfo` has nothing for this id. Null never produces the
     * Update label; any other value that differs from `theme.version` does.
     */
    private String installedVersion;    // version of installed theme
    private String logTag = ThemeDetailActivity.class.getSimpleName();
    private ImageView likeButton;
    private boolean likeEnabled = true;

    private final int msgReload = 1;
    private final int msgIdle = 2;
    private final int msgLikeSuccess = 3;
    private final int msgDownloadFailed = 5;

    /**
     * Created on the main thread while the activity is constructed, so the messages that worker
     * threads send are handled there and may touch views.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case msgReload: // Import the downloaded theme, refresh and apply it
                    // The import must come first: `refreshTheme` re-reads the theme from
                    // `ThemeManager`, and `applyTheme` applies it by id.
                    onDownloadFinished();
                    refreshTheme();
                    applyTheme();
                    break;
                case msgIdle:
                    // A like request has ended; a failed one may be tried again.
                    likeEnabled = true;
                    break;
                case msgLikeSuccess:
                    // The key "<id>|like" keeps the liked state across launches. `initViews` and
                    // `onClick` read the same key.
                    PrefUtils.putBoolean(ThemeDetailActivity.this, theme.id + "|like", true);
                    likeButton.setImageResource(R.drawable.heart_blue_2);
                    Toast.makeText(ThemeDetailActivity.this, R.string.like_success, Toast.LENGTH_SHORT).show();
                    likeEnabled = true;
                    break;
                case msgDownloadFailed:
                    Toast.makeText(ThemeDetailActivity.this, "Download failed!",Toast.LENGTH_LONG).show();
                    // The download thread has already cleared `downloading`, so this shows a
                    // clickable label again instead of the downloading one.
                    updateDownloadButton();
                    break;
            }
        }
    };

    /**
     * Runs on a worker thread because it makes a network call. A like counts as successful only
     * when the response has "data" and that value, parsed again, also has "data". Download stats
     * post nothing back. A null result or unparsable JSON is ignored. A like request ends with
     * msgIdle, so the like button takes taps again.
     */
    private void sendThemeRequest(Context context, String id,boolean isLike) {
        // For id "abc" and a like, the query becomes "?theme_id=abc&type=like" after the stat URL.
        // The id is appended as it is.
        String url = ApiUrls.getThemeStatUrl() + "?theme_id=" + id;
        if (isLike) {
            url += "&type=like";
        }else {
            url += "&type=download";
        }
        String result = HttpUtil.get(url);
        Log.e(logTag, "getOnlineThemes  result=" + result);
        try {
            if (result != null) {
                JSONObject urlObj = new JSONObject(result);
                if (urlObj != null && urlObj.has("data")) {
                    String responseString = urlObj.getString("data");
                    if (responseString != null) {
                        JSONObject responseObj = new JSONObject(responseString);
                        if (responseObj != null && responseObj.has("data")) {
                            if (isLike) {
                                handler.sendEmptyMessage(msgLikeSuccess);
                            }
                        }
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isLike) {
            handler.sendEmptyMessage(msgIdle);
        }
    }
    /**
     * Starts a new thread for each call and returns at once. The outcome reaches the UI only
     * through handler messages.
     */
    private void requestThemeAsync(final String id, final boolean isLike) {

        Thread thread = new Thread()
        {
            @Override
            public void run() {
                sendThemeRequest(ThemeDetailActivity.this, id, isLike);
            }
        };
        thread.start();
    }

    /**
     * Load the theme to show details
     */
    private void loadThemeFromIntent()
    {
        String themeId = this.getIntent().getStringExtra(ThemeActivity.themeIdKey);
        if (themeId != null) {
            theme = ThemeManager.getInstance().getTheme(themeId);
        }
        if (theme == null) {
            // `finish` only schedules the close and does not stop this method, so `onCreate`
            // checks `theme` again and returns early.
            finish();
        }

        // Fills `installedVersion` only when `getThemeInfo` returns a theme for this id.
        ThemeInfo2 installedTheme = ThemeManager.getInstance().getThemeInfo(themeId);
        if (installedTheme!=null)
            installedVersion = installedTheme.version;
    }

    /**
     * Initialize the views
     */
    private void initViews()
    {
        if (theme!=null) {
            galleryLayout = findViewById(R.id.gallery);
            downloadButton = findViewById(R.id.download_btn);
            downloadButton.setOnClickListener(this);
            adContainer = findViewById(R.id.theme_detail_ad_container);

            findViewById(R.id.back_btn).setOnClickListener(this);
            ((TextView) findViewById(R.id.title)).setText(theme.name);
            ((TextView) findViewById(R.id.description)).setText(theme.description);

            ((TextView) findViewById(R.id.theme_size)).setText("" + this.theme.size);
            // The download count comes only from the `getThemeInfo` result and is left blank when
            // there is none.
            TextView downloadNum = findViewById(R.id.theme_download_num);
            ThemeInfo2 installedTheme = ThemeManager.getInstance().getThemeInfo(theme.id);
            if(installedTheme != null){
                downloadNum.setText("" + installedTheme.downloadCount);
            }else{
                downloadNum.setText("");
            }
            likeButton = findViewById(R.id.btn_theme_like);

            likeButton.setOnClickListener(this);
            // The heart image reflects the saved like flag: the plain heart when not liked, the
            // second image once liked.
            boolean like = PrefUtils.getBoolean(this, theme.id + "|like", false);
            if (!like) {
                likeButton.setImageResource(R.drawable.heart_blue);
            }else {
                likeButton.setImageResource(R.drawable.heart_blue_2);
            }

            // Load gallery after a short delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadGallery();
                }
            }, 500);
        }
    }

    private void loadAd()
    {
        // The banner is built in code and placed in `adContainer`, so `initViews` must have set
        // that field first.
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.a);
        adView.setAdUnitId(getString(R.string.admob_theme_detail_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adContainer.addView(adView);
    }

    /**
     * Refresh theme and UI after theme is downloaded
     */
    private void refreshTheme()
    {
        // Reloads the theme after the import so the title and description match the imported data.
        theme = ThemeManager.getInstance().getTheme(theme.id);
        ((TextView) findViewById(R.id.title)).setText(theme.name);
        ((TextView) findViewById(R.id.description)).setText(theme.description);
    }

    /**
     * Load theme gallery
     */
    private void loadGallery()
    {
        int gHeight = galleryLayout.getHeight();
        // Gives each image a 720:1280 shape at the gallery's height. A height of 640 gives
        // 640*720/1280 = 360 wide. Multiplying first keeps integer precision.
        int gWidth = (gHeight * 720) / 1280;
        // Clears earlier images so a repeated call does not add duplicates.
        galleryLayout.removeAllViews();


        ArrayList<String> images=null;

        boolean isLocal=true;
        // Local screenshot paths are preferred. The remote URLs are used only when the path list
        // is null or empty.
        images = theme.screenshotPaths;
        if(images == null || images.size() ==0)
        {
            images = theme.screenshotUrls;
            isLocal=false;
        }
        for (int i = 0; i < images.size(); i++) {
            String pic = images.get(i);
            ImageView img = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gWidth, gHeight);
            params.leftMargin = 5;
            params.rightMargin = 5;
            galleryLayout.addView(img, params);
            img.setBackgroundColor(Color.WHITE);
            // The loading placeholder stays until a bitmap or URI replaces it.
            img.setImageResource(R.drawable.loading_img);

            if(isLocal)
            {
                img.setImageURI(Uri.parse(pic));
            }
            else
            {
                if (pic != null) {
                    // One loader is created on first need and shared by all remote images.
                    // `onDestroy` clears its cancel listener.
                    if (imageLoader == null)
                        imageLoader = new ImageLoader();
                    // The callback captures `img`, so each bitmap lands on its own view. A null
                    // bitmap leaves the placeholder in place.
                    imageLoader.loadImage(pic, new ImageLoader.ImageLoadCallback() {
                        @Override
                        public void onLoadStart() {

                        }

                        @Override
                        public void onImageLoaded(String url, Bitmap bitmap) {
                            if (bitmap != null) {
                                img.setImageBitmap(bitmap);
                            }
                        }

                        @Override
                        public ImageLoader.ImageLoadResult getResult() {
                            return null;
                        }
                    });
                }
            }

        }
    }

    /**
     * Update text of the download button
     */
    private void updateDownloadButton()
    {
        // the current running theme
        String currentThemeID = ThemeManager.getInstance().getCurrentThemeId();
        // For the current theme while no download runs, the button shows Update if the versions
        // differ, otherwise a disabled Using. During a download it shows a disabled Downloading.
        // Otherwise it shows Update or Use when `getThemeInfo` has the theme, and Download-and-use
        // when it does not.
        if ( theme.id.equals(currentThemeID) && !downloading) {
            if (installedVersion != null && !installedVersion.equals(theme.version))
            {
                String btnText = getResources().getString(R.string.theme_btn_update) ;
                downloadButton.setText(btnText);
                downloadButton.setEnabled(true);
            }
            else
            {
                String btnText = getResources().getString(R.string.theme_btn_Using);
                downloadButton.setText(btnText);
                downloadButton.setEnabled(false);
            }
        } else if (downloading == true) {
            String btnText =   getResources().getString(R.string.theme_btn_downloading);
            downloadButton.setText(btnText);
            downloadButton.setEnabled(false);
        } else {
            ThemeInfo2 installedTheme = ThemeManager.getInstance().getThemeInfo(theme.id);
            if (installedTheme != null) {

                if (installedVersion != null && !installedVersion.equals(theme.version))
                {
                    String btnText = getResources().getString(R.string.theme_btn_update) ;
                    downloadButton.setText(btnText);
                    downloadButton.setEnabled(true);
                }
                else
                {
                    String btnText =   getResources().getString(R.string.theme_btn_use) ;
                    downloadButton.setText(btnText);
                    downloadButton.setEnabled(true);
                }
            } else {
                String btnText = getResources().getString(R.string.theme_btn_download_and_use);
                // Appends the theme size in parentheses after the label.
                downloadButton.setText( btnText + "(" + this.theme.size + ")") ;
                downloadButton.setEnabled(true);
            }
        }
    }

    /**
     * Perform action on download button's click. Update, apply or download the theme
     */
    private void onDownloadButtonClick()
    {
        // For an update, the download URL from the `getThemeInfo` result replaces the one on
        // `theme` before downloading.
        if (installedVersion != null && !installedVersion.equals(theme.version)) {
            ThemeInfo2 installedTheme = ThemeManager.getInstance().getThemeInfo(theme.id);
            theme.downloadUrl = installedTheme.downloadUrl;
            startDownload();
        }
        else if (ThemeManager.getInstance().getThemeInfo(theme.id) != null) {
            applyTheme();
        }

        else
            startDownload();

        // Runs right after `startDownload` has set `downloading`, so the button switches to the
        // downloading state at once.
        updateDownloadButton();
    }

    /**
     * Download the theme file to the theme folder
     */
    private void downloadThemeFile()
    {
        // The file lands at "<theme dir>/<id>.theme". `ThemeLocalDownloadActivity` imports from
        // the same path.
        themeFilePath = StorageUtils.getThemeDir() + File.separator + theme.id + ".theme";
        // Blocks this worker thread. A result of 0 is treated as failure; any other value as
        // success.
        int result = HttpUtil.download(theme.downloadUrl, themeFilePath);

        // Cleared before either message is sent, so the handler's `updateDownloadButton` sees the
        // download as finished.
        downloading = false;
        if (result == 0) {
            handler.sendEmptyMessage(msgDownloadFailed);
        } else {
            // The download stat goes out on its own thread, so it does not hold back `msgReload`.
            requestThemeAsync(theme.id, false);
            // Import, refresh and apply the downloaded theme
            handler.sendEmptyMessage(msgReload);
        }
    }

    /**
     * Called after download successfully. Update the UI and button text accordingly
     */
    private void onDownloadFinished()
    {

        // Reads `themeFilePath`, which `downloadThemeFile` set. It must run only after a
        // successful download.
        ThemeManager.getInstance().importTheme(themeFilePath, theme.id);
        // Marks the imported version as installed so the button no longer offers Update.
        installedVersion = theme.version;
        updateDownloadButton();
    }

    /**
     * Apply the theme
     */
    private void applyTheme()
    {

        // Shows the success toast and logs the event only when `ThemeManager.applyTheme` returns
        // true. Either way the button is recomputed.
        if (ThemeManager.getInstance().applyTheme(this, theme.id)) {
            Toast.makeText(this, R.string.set_theme_success, Toast.LENGTH_SHORT).show();
            Analytics.logEvent(Analytics.THEME_APPLY, theme.name);
        } else {
            Toast.makeText(this, R.string.set_theme_failed, Toast.LENGTH_SHORT).show();
        }
        updateDownloadButton();
    }

    /**
     * Download theme file in background
     */
    public void startDownload()
    {
        Analytics.logEvent(Analytics.THEME_DOWNLOAD, theme.name);
        // Set before the thread starts so the caller's immediate `updateDownloadButton` already
        // sees it.
        downloading = true;
        Thread thread = new Thread()
        {
            @Override
            public void run() {
                downloadThemeFile();
            }
        };
        thread.start();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.download_btn) {
            onDownloadButtonClick();
        } else if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.btn_theme_like) {
            // While false, further taps are ignored until the like request has ended.
            if (likeEnabled) {
                // An already liked theme only shows the like_failed toast and sends no request.
                boolean like = PrefUtils.getBoolean(this, theme.id + "|like", false);
                if (!like) {
                    // Cleared before the request starts. The handler sets it back on `msgIdle` or
                    // `msgLikeSuccess`.
                    likeEnabled = false;
                    requestThemeAsync(theme.id,true);
                } else {
                    Toast.makeText(this, R.string.like_failed,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before `setContentView`.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.theme_detail_layout);
        Log.d("Activity", this.getClass().getName());
        loadThemeFromIntent();
        // The activity is already finishing when no theme was found
        if (theme == null) {
            return;
        }
        initViews();
        loadAd();
        Analytics.logEvent(Analytics.THEME_DETAIL, theme.name);
    }

    @Override
    public void onDestroy()
    {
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
        // Recomputes the label on each return to this screen, because the current theme may have
        // changed elsewhere.
        updateDownloadButton();
    }
}
