/*
 * Shows one wallpaper full screen and sets it as the system wallpaper when the set button is
 * pressed. With a full-size URL in the intent, it loads the thumbnail and then the full image
 * through one ImageLoader and one callback, showing the thumbnail until the full bitmap arrives.
 * Without that URL, it decodes the app drawable named by the picture id and is ready at once. The
 * set button acts only once bitmap holds an image and wallpaperReady is true.
 */
package com.elvolia.launcher;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvolia.launcher.ImageLoader.ImageLoadCallback;
import com.elvolia.launcher.ImageLoader.ImageLoadResult;
import com.elvolia.launcher.ImageLoaderBase.CancelListener;
import com.elvolia.launcher.iphonex.R;

import java.io.IOException;

public class WallpaperPreviewActivity extends Activity implements View.OnClickListener {
    
    public static String PIC_ID_KEY = "picId";
    public static String SMALL_PIC_URL_KEY = "smallPicUrl";
    public static String PIC_URL_KEY = "picUrl";
    Handler handler = new Handler();
    private String picUrl;
    private ImageView picView;
    private String picId;
    private TextView setButton;
    private int statusBarHeight;
    private Bitmap bitmap;
    private ImageLoader imageLoader;
    private ProgressBar loadingProgress;
    private boolean wallpaperReady = false;
    private String smallPicUrl;
    
    /**
     * Suggests the screen size as the wallpaper size, then sets the bitmap; returning false on
     * IOException lets onClick show the failure toast and keep the screen open.
     */
    private boolean applyWallpaper(Bitmap wallpaper) {
        WallpaperManager wm = WallpaperManager.getInstance(this);
        try {
            wm.suggestDesiredDimensions(AppConfig.getScreenWidth(), AppConfig.getScreenHeight());
            wm.setBitmap(wallpaper);
            return true;
        } catch (IOException e) {
        	e.printStackTrace();
        	return false;
        }  
    }

    private void initViews() {
    	loadingProgress = findViewById(R.id.loading_progressbar);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        setButton = findViewById(R.id.btn_set);
        setButton.setOnClickListener(this);
        picView = findViewById(R.id.pic);
		picView.setScaleType(ScaleType.CENTER_CROP);
        picId = getIntent().getStringExtra(PIC_ID_KEY);
        smallPicUrl = getIntent().getStringExtra(SMALL_PIC_URL_KEY);
        picUrl = getIntent().getStringExtra(PIC_URL_KEY);
        Log.e("getWallpaperUrl", "Url=>"+picUrl);
        // Both loads depend on picUrl, so the thumbnail is requested only when a full-size URL is
        // also present.
        if(picUrl !=null){
			if(imageLoader==null){
				imageLoader =new ImageLoader();
			}
			imageLoader.loadImage( smallPicUrl,imageCallback);
		}
        if(picUrl !=null){
			if(imageLoader==null){
				imageLoader =new ImageLoader();
			}
			imageLoader.loadImage( picUrl,imageCallback);
		}
        if(picUrl ==null){
            // With no URL, picId is used as a drawable resource name in this package, and the
            // decoded picture can be applied immediately.
            bitmap = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(picId, "drawable", getPackageName()));
            picView.setImageBitmap(bitmap);
            wallpaperReady = true;
            setButton.setText(R.string.use);
        }
        if(null != loadingProgress && picUrl != null){
			loadingProgress.setVisibility(View.VISIBLE);
		}
    }
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; 0 is returned when no
        // resource id is found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_cancel:
            finish();
            break;
        case R.id.btn_set:
            // A press before the full image has loaded, or after it failed to load, does nothing.
            if (bitmap != null && wallpaperReady) {
                if (applyWallpaper(bitmap)) {
                    Toast.makeText(this, R.string.wallpaper_set_success, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(this, R.string.wallpaper_set_failed, Toast.LENGTH_SHORT).show();
                }
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.wallpaper_preview_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            statusBarHeight = getStatusBarHeight();
        }
        initViews();
    }
    
    ImageLoadCallback imageCallback = new ImageLoadCallback()
	{

		@Override
		public void onLoadStart() {
		}

		@Override
		public void onImageLoaded(String url, final Bitmap bitmap) {
			// Only the full-size URL ends the loading state, and only its bitmap makes the
			// wallpaper ready; the thumbnail's callback just updates the picture until then.
			if(null != loadingProgress&&url.equals(picUrl)){
				loadingProgress.setVisibility(View.INVISIBLE);
				wallpaperReady = bitmap != null;
				setButton.setText(getResources().getString(R.string.use));				
			}
			
			// A thumbnail that arrives after the full image is ignored because wallpaperReady is
			// then true. If the full load returns null, the thumbnail stays on screen and in
			// bitmap, but wallpaperReady stays false.
			if (bitmap != null && (url.equals(picUrl) || !wallpaperReady))
			{
				WallpaperPreviewActivity.this.bitmap = bitmap;
				picView.setImageBitmap(bitmap);
			}
		}

		@Override
		public ImageLoadResult getResult() {
			return new ImageLoadResult(AppConfig.getScreenWidth(),
					AppConfig.getScreenHeight());
		}
	};
	
	
	@Override
    public void onDestroy()
    {
        super.onDestroy();
        if (imageLoader != null) imageLoader.setCancelListener(null);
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
}
