/*
 * Shows the themes from `ThemeManager.getLocalThemes` in a grid, padded with one blank cell when
 * the count is odd. Each cell shows a preview from a local path, or from a URL through a shared
 * `ImageLoader`. `pendingImages` maps each URL to the view waiting for it, so a bitmap that
 * arrives later reaches the right cell. The use button imports and applies that theme, then closes
 * the screen through `finishHandler`. Tapping a cell opens `ThemeDetailActivity`. `onResume`
 * refreshes the current theme id and redraws the grid.
 */
package com.elvolia.launcher;

import android.app.Activity;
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvolia.launcher.data.ThemeInfo2;
import com.elvolia.launcher.data.ThemeManager;
import com.elvolia.launcher.iphonex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ThemeLocalDownloadActivity extends Activity implements View.OnClickListener {
    private GridView themeGrid;
    /**
     * Replaced in `onCreate` by the `ThemeManager` list and not reloaded afterwards.
     */
    private ArrayList<ThemeInfo2> themes = new ArrayList<ThemeInfo2>();
    /**
     * Refreshed in each `onResume`. It decides which cell shows the using button instead of the
     * use button.
     */
    private String currentThemeId;
    private ThemeAdapter adapter;
    private ImageLoader imageLoader;
    /**
     * The only message code `finishHandler` acts on.
     */
    private int finishWhat = 888;
    /**
     * Holds one view per URL. A second cell with the same URL replaces the first cell's entry.
     */
    private HashMap<String, ImageView> pendingImages = new HashMap<String, ImageView>();

    /**
     * Posting `finish` through this handler lets it run after the click handler has returned.
     */
    private Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == finishWhat) {
                finish();
            }
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.icon_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_theme_local);
        Log.d("Activity", this.getClass().getName());

        themes = ThemeManager.getInstance().getLocalThemes();
        themeGrid = findViewById(R.id.grid_theme_local_item);
        adapter = new ThemeAdapter();
        themeGrid.setAdapter(adapter);

        findViewById(R.id.icon_back).setOnClickListener(this);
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
        currentThemeId = ThemeManager.getInstance().getCurrentThemeId();
        // Redraws the cells so the use and using buttons follow the refreshed current theme id.
        adapter.notifyDataSetChanged();
    }

    private class ThemeAdapter extends BaseAdapter
    {
        @Override
        public int getCount() {

            // Pad to an even count so the grid rows are always full
            return themes.size() % 2 == 0 ? themes.size() : themes.size() + 1;

        }

        @Override
        public Object getItem(int position) {

            // Returns the position, not a theme. `getView` reads `themes` directly.
            return position;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {

            ThemeViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(ThemeLocalDownloadActivity.this).inflate(R.layout.item_theme_local, null);
                holder = new ThemeViewHolder();
                holder.preview = view.findViewById(R.id.img_main);
                holder.imageLayout = view.findViewById(R.id.img_layout);
                holder.buttonLayout = view.findViewById(R.id.btn_layout);
                holder.useButton = view.findViewById(R.id.btn_use_theme);
                holder.usingButton = view.findViewById(R.id.btn_using_theme);
                // The holder is kept as the view's tag. `openDetailListener` reads it back on
                // click.
                view.setTag(holder);
            } else {
                holder = (ThemeViewHolder) view.getTag();
            }
            // A recycled view drops the preview it waited for, so a late bitmap for its old theme
            // does not land on it.
            pendingImages.values().remove(holder.preview);

            // This is the padding cell: with 5 themes, `getCount` gives 6, and position 5 equals
            // the size, so the cell is hidden and has no click listener.
            if(themes.size() %2 !=0 && pos == themes.size()){

                holder.preview.setVisibility(View.INVISIBLE);
                holder.imageLayout.setVisibility(View.INVISIBLE);
                holder.buttonLayout.setVisibility(View.INVISIBLE);
                view.setOnClickListener(null);

            } else {

                // Both buttons are hidden first because a recycled view may have either one
                // showing. Then exactly one is made visible below.
                holder.useButton.setVisibility(View.INVISIBLE);
                holder.usingButton.setVisibility(View.INVISIBLE);

                holder.preview.setVisibility(View.VISIBLE);
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.buttonLayout.setVisibility(View.VISIBLE);
                ThemeInfo2 theme = themes.get(pos);
                // `openDetailListener` reads this theme to get the id it passes on.
                holder.theme = theme;
                if (theme.previewPath != null) {
                    Uri localURI = Uri.parse(theme.previewPath);
                    holder.preview.setImageURI(localURI);
                } else {
                    if (theme.previewUrl != null) {

                        if (imageLoader == null)
                            imageLoader = new ImageLoader();
                        // Registered before `loadImage` so the callback can find this view when
                        // the bitmap arrives.
                        pendingImages.put(theme.previewUrl,holder.preview);
                        imageLoader.loadImage(theme.previewUrl, imageCallback);
                    }
                }

                if (theme.id.equals(currentThemeId)) {
                    holder.usingButton.setVisibility(View.VISIBLE);
                } else {
                    holder.useButton.setVisibility(View.VISIBLE);
                    holder.useButton.setTag(theme);
                    holder.useButton.setOnClickListener(setThemeListener);
                }

                // Cleared for the padding cell above, so a recycled cell opens details only for a
                // real theme.
                view.setOnClickListener(openDetailListener);

            }
            return view;
        }

    }

    /**
     * One callback serves all cells. It finds the target view through `pendingImages` by URL.
     */
    ImageLoader.ImageLoadCallback imageCallback = new ImageLoader.ImageLoadCallback() {

        @Override
        public void onLoadStart() {

        }

        @Override
        public void onImageLoaded(String url, Bitmap bitmap) {
            if (bitmap != null) {
                // When no view is mapped to this URL, for example after the cell was recycled, the
                // bitmap is dropped.
                ImageView img = pendingImages.get(url);
                if (img != null) {
                    img.setImageBitmap(bitmap);
                }
            }
        }

        @Override
        public ImageLoader.ImageLoadResult getResult() {
            return null;
        }
    };

    View.OnClickListener openDetailListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The tag is the holder set in `getView`.
            ThemeViewHolder holder = (ThemeViewHolder) v.getTag();
            if (holder != null) {
                Intent intent = new Intent(ThemeLocalDownloadActivity.this,
                        ThemeDetailActivity.class);
                intent.putExtra(ThemeActivity.themeIdKey, holder.theme.id);
                ThemeLocalDownloadActivity.this.startActivity(intent);
            }
        }
    };

    /**
     * Quick apply on the use button click
     */
    View.OnClickListener setThemeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ThemeInfo2 theme = (ThemeInfo2) v.getTag();
            if (theme != null) {
                String themeID = theme.id;
                // The same "<theme dir>/<id>.theme" path `ThemeDetailActivity` downloads into. It
                // is imported again before each apply.
                String path = StorageUtils.getThemeDir() + File.separator + themeID + ".theme";
                ThemeManager.getInstance().importTheme(path, themeID);


                // Applies with the application context, not this activity.
                if (ThemeManager.getInstance().applyTheme(LaucherApplication.getInstance(), themeID)) {
                    Analytics.logEvent(Analytics.THEME_APPLY, theme.name);
                    Toast.makeText(ThemeLocalDownloadActivity.this, R.string.set_theme_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ThemeLocalDownloadActivity.this, R.string.set_theme_failed, Toast.LENGTH_SHORT).show();
                }
                // The screen closes whether the apply succeeded or failed.
                finishHandler.sendEmptyMessage(finishWhat);
            }
        }
    };

    class ThemeViewHolder {
        public RelativeLayout imageLayout;
        public RelativeLayout buttonLayout;
        public RelativeLayout useButton;
        public RelativeLayout usingButton;
        public ImageView preview;
        public ThemeInfo2 theme;
    }
}
