/*
 * ROWS and SCREENS are parallel arrays, so a tapped row's id is looked up by position and the
 * class at the same position is started. The back, boost and rate controls are handled separately.
 * Boost calls MemoryCleaner.clean synchronously on the main thread, then opens PopBoostActivity
 * with the freed amount as formatted text. The rate row's visibility follows the SHOW_RATE_SETTING
 * preference on every resume.
 */
package com.elvolia.launcher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;

import com.elvolia.launcher.iphonex.R;

/**
 * The settings list. Each row opens its screen; Boost cleans memory first, Rate shows once the
 * home has offered the rate dialog.
 */
public class SettingActivity extends Activity implements View.OnClickListener {

	/**
	 * Must stay aligned with SCREENS position by position. If an id is added here without a
	 * matching class, a tap on it indexes past the end of SCREENS and throws.
	 */
	private static final int[] ROWS = { R.id.setting_display, R.id.setting_theme, R.id.setting_wallpaper,
			R.id.setting_wallpaper_online, R.id.setting_hide_app, R.id.setting_weather, R.id.setting_feedback,
			R.id.setting_web };
	private static final Class<?>[] SCREENS = { DisplaySettingsActivity.class, ThemeActivity.class,
			WallpaperActivity.class, WallpaperActivityOnline.class, HideAppActivity.class,
			WeatherDetailActivity.class, FeedBackActivity.class, WebActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);
		for (int id : ROWS) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.setting_boost).setOnClickListener(this);
		findViewById(R.id.setting_rate).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked again on each resume, so a flag stored while this screen was in the background
		// takes effect when the user returns.
		findViewById(R.id.setting_rate).setVisibility(
				PrefUtils.getBoolean(this, "SHOW_RATE_SETTING", false) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		for (int i = 0; i < ROWS.length; i++) {
			if (id == ROWS[i]) {
				startActivity(new Intent(this, SCREENS[i]));
				return;
			}
		}
		if (id == R.id.back_btn) {
			finish();
		} else if (id == R.id.setting_boost) {
			// Blocks the UI thread while other apps' background processes are killed; freed is in
			// bytes and never negative.
			long freed = MemoryCleaner.getInstance().clean(this);
			// The freed bytes are formatted as short text, such as "12 MB", inserted into
			// boost_released, and passed under the extra key releasedMen.
			startActivity(new Intent(this, PopBoostActivity.class).putExtra("releasedMen",
					getString(R.string.boost_released, Formatter.formatShortFileSize(this, freed))));
		} else if (id == R.id.setting_rate) {
			Intent intent;
			// If the Play Store app is installed, the market link is pinned to it. Otherwise the
			// https store page opens in whatever app handles web links.
			if (PrefUtils.isInstalled(this, ApiUrls.MARKET_PACKAGE)) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
				intent.setPackage(ApiUrls.MARKET_PACKAGE);
			} else {
				intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
			}
			// The store opens in its own task rather than on top of this settings stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
}
