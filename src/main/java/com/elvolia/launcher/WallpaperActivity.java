package com.elvolia.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvolia.launcher.iphonex.R;

import java.util.HashMap;

/**
 * Grid of built-in wallpapers. Tapping one opens its preview by tag; the other button offers the
 * system wallpaper choosers.
 */
public class WallpaperActivity extends Activity implements View.OnClickListener {

    private HashMap<String, String> wallpaperNames = new HashMap<String, String>();

    /**
     * Wallpapers screen Gridlayout
     */
    private GridLayout wallpaperGrid;

    /**
     * Top margin of title bar
     */
    int titleBarTopMargin = 0;

    /**
     * The resource ids of the wallpapers
     */
    private int[] wallpaperIds = {R.drawable.wallpaper_1, R.drawable.wallpaper_2, R.drawable.wallpaper_3, R.drawable.wallpaper_4};

    /**
     * The tags of wallpapers
     */
    private String[] wallpaperTags = {"wallpaper_1", "wallpaper_2", "wallpaper_3", "wallpaper_4"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wallpaper_seting_layout);
        Log.d("Activity", this.getClass().getName());
        initViews();
    }

    /**
     * Initialise the views
     */

    private void initViews()
    {
        // set listener on button Other Photos
        findViewById(R.id.other_wallpaper).setOnClickListener(this);

        // initialize the grid
        wallpaperGrid = findViewById(R.id.wallpaper_grid);

        // Reset top margin of title bar
        View title = findViewById(R.id.title_bar);
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) title.getLayoutParams();
        titleParams.topMargin = titleBarTopMargin;

        populateGrid();
    }

    /**
     * Populate the image grid according to images height/width ratio and screen
     * width
     */
    private void populateGrid()
    {
        wallpaperGrid.removeAllViews();
        // The first wallpaper's size sets the ratio for every cell, and its drawable must be a
        // BitmapDrawable.
        Drawable drawable = getResources().getDrawable(wallpaperIds[0]);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();

        // Get Width/Height of grid item so that
        // the items will be fitted without space
        int itemWidth = AppConfig.getScreenWidth() / wallpaperGrid.getColumnCount();
        // For example, a 1080-pixel screen with 3 columns gives 360-wide cells; a 720x1280 image
        // then gives 640-high cells.
        int itemHeight = (imgHeight * itemWidth) / imgWidth;

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < wallpaperIds.length; i++) {

            View layout = inflater.inflate(R.layout.wallpaper_grid_item, null);
            ImageView img = layout.findViewById(R.id.icon);

            // Get image resource ID
            int resId = wallpaperIds[i];
            String name = wallpaperTags[i];
            img.setImageResource(resId);

            // add tag to identify after click event
            img.setTag(name);
            img.setOnClickListener(itemClickListener);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(itemWidth, itemHeight);
            GridLayout.LayoutParams gl = new GridLayout.LayoutParams(layoutParams);

            // add this item to grid
            wallpaperGrid.addView(layout, gl);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
    }

    /**
     * OnClick listener for wallpaper grid items
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // The tag is the wallpaper name set in populateGrid and passed on to the preview
            // screen.
            String picId = (String) v.getTag();
            if (picId != null) {
                Intent intent = new Intent();
                intent.setClass(WallpaperActivity.this, WallpaperPreviewActivity.class);
                // Add the wallpaper tag to the intent
                intent.putExtra(WallpaperPreviewActivity.PIC_ID_KEY, picId);
                startActivity(intent);
            }
        }
    };

    /**
     * OnClick listener for button
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.other_wallpaper) {
            // Wrapped in a chooser so the user picks which app handles ACTION_SET_WALLPAPER, under
            // a localized title.
            Intent pickWallpaper = new Intent(Intent.ACTION_SET_WALLPAPER);
            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INTENT, pickWallpaper);
            chooser.putExtra(Intent.EXTRA_TITLE, getString(R.string.choose_wallpaper));
            startActivity(chooser);
        }
    }
}
