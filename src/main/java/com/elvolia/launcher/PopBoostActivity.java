/*
 * Shows a popup with the releasedMen text and a round progress bar that counts down toward
 * MemoryCleaner's memoryPercent, with a banner ad below when ads are enabled. onCreate and
 * onNewIntent both go through startBoostAnimation, which rereads the extra from the current
 * intent. Taps on the cancel view or the outer frame close the popup. When the activity is
 * destroyed, the SHOW_GUIDE_TOUCH preference is set to 1 if it was 0.
 */
package com.elvolia.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvolia.launcher.iphonex.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.elvolia.launcher.widget.RoundProgressBar;

public class PopBoostActivity extends Activity implements View.OnClickListener{
	private RoundProgressBar progressBar;
	private TextView memoryText;
	private int progress = 100;
	private View container;
	private ViewGroup adContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pop_boost);
		progressBar = findViewById(R.id.progressbar_round);
		memoryText = findViewById(R.id.free_memory_txt);
		container = findViewById(R.id.pop_boost_container);
		adContainer = findViewById(R.id.ad_layout);
		String releasedMen = null;
		// getExtras returns null when the intent carries no extras, and the exception that follows
		// is caught to hide the container instead of crashing.
		try {
			releasedMen = getIntent().getExtras().getString("releasedMen", null);
		} catch (Exception e) {
			container.setVisibility(View.GONE);
		}
		// If the extra is missing, the container keeps its layout state and the animation is
		// skipped.
		if (releasedMen != null) {
			container.setVisibility(View.VISIBLE);
			startBoostAnimation();
		}
		
		if (HttpUtil.adEnabled) {
		    // The ad network comes from the AdSource preference and falls back to
		    // ApiUrls.defaultAdSource; any value other than Admob uses the other banner.
		    if(PrefUtils.getString(this, "AdSource", ApiUrls.defaultAdSource).equals("Admob")) {
		        AdView mAdView = new AdView(this);
		        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		        mAdView.setLayoutParams(lp);
		        mAdView.setAdSize(AdSize.e);
		        mAdView.setAdUnitId(getString(R.string.admob_clean_banner_id));
		        AdRequest adRequest = new AdRequest.Builder().build();
		        mAdView.loadAd(adRequest);
		        adContainer.addView(mAdView);
		    }
		    else {
		        loadFacebookAd();
		    }
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		findViewById(R.id.pop_cancle).setOnClickListener(this);
		findViewById(R.id.pop_frame_ly).setOnClickListener(this);

	}

	private void loadFacebookAd() {
        String placementId = getString(R.string.facebook_clean_id);
        BannerAdView adView = new BannerAdView(PopBoostActivity.this, placementId, BannerAdSize.BANNER_HEIGHT_90);
        adView.setAdListener(new BannerAdListener() {

            @Override
            public void onAdLoaded(BannerAd ad) {

            }

            @Override
            public void onError(BannerAd ad, BannerAdError error) {

            }

            @Override
            public void onAdClicked(BannerAd ad) {

            }
        });
        // The banner is placed in adContainer before loading starts; the listener takes no action
        // on load, error or click.
        adContainer.addView(adView);

        adView.loadAd();
    }

    private void startBoostAnimation() {
		// Reads the extra again instead of taking it as a parameter, so after onNewIntent calls
		// setIntent it picks up the new value.
		String releasedMen = null;
		try {
			releasedMen = getIntent().getExtras().getString("releasedMen", null);
		} catch (Exception e) {
			container.setVisibility(View.GONE);
		}
		if (releasedMen != null) {
			container.setVisibility(View.VISIBLE);
		}
		final int minProgress = MemoryCleaner.getInstance().memoryPercent;
		// A null releasedMen leaves the text view empty.
		memoryText.setText(releasedMen);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// progress is a field and is never reset, so a second run continues from where the
				// last one stopped. It drops by 3 every 150 ms while it is at least minProgress.
				// For example, from 100 with minProgress 40 it takes 21 steps (about 3.2 s) and
				// stops at 37. A second run waits for the first, so one thread moves it at a time.
				synchronized (PopBoostActivity.this) {
					while (progress >= minProgress) {
						progress = progress - 3;
						System.out.println(progress);
						progressBar.setProgress(progress);
						try {
							Thread.sleep(150);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		};
	};

	@Override
	public void onClick(View v) {
		// The outer frame and the cancel view close the popup the same way.
		if (v.getId() == R.id.pop_frame_ly) {
			finish();
		} else if (v.getId() == R.id.pop_cancle) {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		finish();
		
		// The value becomes 1 only when it is stored as 0 or missing, since the default is 0; any
		// other value is left as it is.
		int  i =PrefUtils.getInt(this,"SHOW_GUIDE_TOUCH",0);
		if (i==0){
			PrefUtils.putInt(this,"SHOW_GUIDE_TOUCH",1);
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		AdLifecycle.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdLifecycle.onResume(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent replaces the intent that startBoostAnimation reads, so a reused instance shows
		// the new extra instead of the first one.
		setIntent(intent);
		startBoostAnimation();
	}
}
