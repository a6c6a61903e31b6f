/*
 * Shows one weather card per saved city in a paging container, with a row of dots marking the
 * current page and the focused city's name as the title. onResume rebuilds the pages, cities and
 * cityViews from UpdateManager each time the screen resumes. cities and cityViews share indexes,
 * and the page listener uses them to set the title, redraw the dots and notify the selected card.
 */
package com.elvolia.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvolia.launcher.data.CityLocator;
import com.elvolia.launcher.data.UpdateManager;
import com.elvolia.launcher.data.UpdateManager.WeatherInfo;
import com.elvolia.launcher.iphonex.R;
import com.elvolia.launcher.widget.PageContainerX;
import com.elvolia.launcher.widget.PageContainerX.OnPageChangeListener;

import java.util.ArrayList;

public class WeatherDetailActivity extends Activity implements OnClickListener{

	private String TAG = "WeatherDetailActivity";
	private TextView cityTitle;
	private PageContainerX pager;
	private ImageView settingIcon;
	private LinearLayout indicatorLayout;
	private CityLocator.City locationInfo;
	
	private ArrayList<WeatherInfo> cities = new ArrayList<WeatherInfo>();
	private ArrayList<WeatherCard> cityViews = new ArrayList<WeatherCard>();
	
	/**
	 * Rebuilds the dots from scratch, one per city, so their count follows cities. Each dot is
	 * 10dp square with 3dp margins, and only focusedIndex gets the selected drawable.
	 */
	private void updateIndicator(int focusedIndex){
		indicatorLayout.removeAllViews();
		for (int i = 0; i < cities.size(); i++) {
			ImageView img = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(AppConfig.dpToPx(this, 10), AppConfig.dpToPx(this, 10));
			int indicatorMargins = AppConfig.dpToPx(this, 3);
			lp.setMargins(indicatorMargins, indicatorMargins, indicatorMargins, indicatorMargins);
			lp.gravity = Gravity.CENTER_VERTICAL;
			img.setLayoutParams(lp);
			if(i == focusedIndex){
				img.setImageResource(R.drawable.weather_indicator_selected);
			}else{
				img.setImageResource(R.drawable.weather_indicator_no);
			}
			indicatorLayout.addView(img);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.weather_setting_icon){
			Intent intent = new Intent(this, SettingWeatherActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_weather_detail);
		cityTitle = findViewById(R.id.current_city_title);
		settingIcon = findViewById(R.id.weather_setting_icon);
		settingIcon.setOnClickListener(this);
		indicatorLayout = findViewById(R.id.weather_indicator);
		pager = findViewById(R.id.weather_page);
		pager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int focusIndex) {
				Log.i(TAG, "focusPageIndex="+focusIndex);
				// Skips pages with no entry in cities, such as the placeholder card added when no
				// city is saved.
				if(cities.size() > focusIndex){
					WeatherInfo info = cities.get(focusIndex);
					String city = info.city;
					cityTitle.setText(city);
					updateIndicator(focusIndex);
					cityViews.get(focusIndex).onSelected();
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		pager.removeAllPages();
		cities.clear();
		cities.addAll(UpdateManager.getInstance().getCities());
		// With no saved cities a placeholder card is shown; it is kept out of cities and
		// cityViews, so it has no dot and the page listener ignores it.
		if(cities.size() < 1){
			WeatherInfo info = new WeatherInfo();
			info.city = "Unknown";
			info.region = "Unknown";
			WeatherCard card = new WeatherCard(this, info);
			pager.addPage(card.getView());
		}
		cityViews.clear();
		locationInfo = CityLocator.getInstance().getSavedCity(this);
		// When the saved location has a known city name, the entry with the same city and region
		// moves to index 0, so it becomes the first page, the one updateIndicator(0) marks.
		if(null != locationInfo.city && !locationInfo.city.equals("Unknown") && !locationInfo.equals("Unknown")){
			// move the city matching the current location to the front
			for (int index = 0; index < cities.size(); index++) {
				if(cities.get(index).city.equals(locationInfo.city) 
						&& cities.get(index).region.equals(locationInfo.region)){
					WeatherInfo info = cities.remove(index);
					cities.add(0, info);
				}
			}
		}
		
		for (int i = 0; i < cities.size(); i++) {
			WeatherCard card = new WeatherCard(this, cities.get(i));
			cityViews.add(card);
			pager.addPage(card.getView());
			// Cards whose city has no forecast yet ask for one; the others show the stored data.
			if(null == cities.get(i).forecast){
				card.requestUpdate();
			}
		}
		pager.notifyPagesChanged();
		updateIndicator(0);
	}
}
