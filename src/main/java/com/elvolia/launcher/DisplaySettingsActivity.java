/*
 * Presents launcher display preferences and stores each choice through PrefUtils. The preferences
 * are the page grid rows and columns, dock columns, icon and label size, label text color and the
 * page transition effect. onResume reads every stored value into the int fields and the value
 * views. A click on a setting row opens SingleSelectActivity with the current value's position
 * preselected. The matching listener maps the chosen position back through a value array, saves
 * it, and for grid and size settings broadcasts Launcher.ACTION_RESET; the effect choice is also
 * pushed to AppManager.
 */
package com.elvolia.launcher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvolia.launcher.data.AppManager;
import com.elvolia.launcher.iphonex.R;

public class DisplaySettingsActivity extends Activity implements OnClickListener{

	/**
	 * Preference keys under which each setting is stored; the two NEW_FEATURE keys hold booleans
	 * that decide whether the badge views show.
	 */
	public static String KEY_PAGE_APP_ROW = "page_app_row";
	public static String KEY_PAGE_APP_COLUMN = "page_app_column";
	public static String KEY_DOCK_APP_COLUMN = "dock_app_column";
	public static String KEY_TEXT_COLOR = "text_color_value";
	public static String KEY_ICON_SIZE = "icon_size";
	public static String KEY_LABEL_SIZE = "label_size";
	public static String KEY_EFFECT_TYPE = "effect_type_value";
	public static String KEY_EFFECT_NEW_FEATURE = "effect_new_feature";
	public static String KEY_TEXT_COLOR_NEW_FEATURE = "text_color_new_feature";
	
	/**
	 * Values stored under KEY_TEXT_COLOR are indices into TEXT_COLORS, so TEXT_COLOR_DEFAULT
	 * selects the first entry.
	 */
	public static int TEXT_COLOR_DEFAULT=0;
	public static int TEXT_COLOR_BLACK=1;
	
	/**
	 * Values stored under KEY_EFFECT_TYPE and handed to AppManager.setEffectType;
	 * refreshEffectType maps each one to its label string.
	 */
	public static int EFFECT_DEFAULT=0;
	public static int EFFECT_ZROTATE=1;
	public static int EFFECT_SCALE=2;
	public static int EFFECT_WILD=3;
	public static int EFFECT_BULLDOZE=4;
	public static int EFFECT_CARDSTACK=5;
	public static int EFFECT_CUBE=6;
	public static int EFFECT_FADE=7;
	public static int EFFECT_FLIP=8;
	public static int EFFECT_FLIPX=9;

	/**
	 * Color strings parsed by Color.parseColor in refreshTextColor at the stored index, and also
	 * passed as the item labels of the color chooser.
	 */
	public static String[] TEXT_COLORS = new String[] { "#ffffff", 
									"#000000",
									"#723e28", 
									"#fcab98", 
									"#426cb6", 
									"#335815", 
									"#8575cd",
									"#19d1c9",
									
									"#fc8a03", 
									"#3130c9", 
									"#fc525d", 
									"#491560", 
									"#93da00", 
									"#ffb600",
									"#100fab",
									"#00a52c",

									"#dd331c",
									"#fff000",
									"#f044a6",
	};

	/**
	 * Looked up once in bindViews and rewritten by the refresh methods on every resume.
	 */
	TextView pageAppRowValue;
	TextView pageAppColumnValue;
	TextView dockAppColumnValue;
	View textColorView;
	TextView iconSizeValue;
	TextView textSizeValue;
	TextView effectTypeValue;
	ImageView textColorNewFeature;
	ImageView effectNewFeature;
	
	/**
	 * Current setting values, loaded in onResume and updated by the listeners; the dialog methods
	 * search the value arrays for them to pick the preselected position.
	 */
	int pageAppRow;
	int pageAppColumn;
	int dockAppColumn;
	int textColorIndex;
	int iconSize;
	int labelSize;
	int effectType;
	/**
	 * Paired arrays: dialog position i shows pageAppRowLabels[i] and saves pageAppRowValues[i], so
	 * picking position 2 stores 6 rows.
	 */
	int pageAppRowValues[] ={4,5,6};
	String pageAppRowLabels[] = {"4","5","6"};
	
	/**
	 * Shared by the page column and dock column dialogs, so the same position always means the
	 * same column count.
	 */
	int columnValues[] = {4,5};
	String columnLabels[] = {"4","5"};
	
	/**
	 * Ordered small, middle, big; sizeLabels is filled in this same order in onCreate, because
	 * getString needs the created activity.
	 */
	int sizeValues[] = {AppConfig.SIZE_SMALL,AppConfig.SIZE_MIDDLE,AppConfig.SIZE_BIG};
	String sizeLabels[] = new String[sizeValues.length]; 

	/**
	 * Maps a color dialog position to the stored color index; every position maps to the same
	 * number.
	 */
	int textColorIndices[] = new int[] {
			  0, 1, 2, 3, 4,
			  5, 6, 7, 8, 9,
			 10,11,12,13,14,
			 15,16,17,18,19
			};
	
	/**
	 * Maps an effect dialog position to its effect constant; effectLabels is filled in onCreate in
	 * this same order.
	 */
	int effectTypes[] = new int[] {
			  EFFECT_DEFAULT, EFFECT_ZROTATE, EFFECT_SCALE, EFFECT_WILD, EFFECT_BULLDOZE,
			  EFFECT_CARDSTACK, EFFECT_CUBE, EFFECT_FADE, EFFECT_FLIP
			};
	
	String effectLabels[] = new String[effectTypes.length]; 
	
	SingleSelectActivity.OnItemSelectedListener textColorListener = new SingleSelectActivity.OnItemSelectedListener(){

		@Override
		public void onItemSelected(int id) {
			// A position at or past the array's end is ignored; otherwise the field is updated so
			// the next dialog preselects it, and the index is saved. The color swatch itself is
			// redrawn only by refreshTextColor in onResume.
			if(id<textColorIndices.length){
				int textColorIndex = textColorIndices[id];
				DisplaySettingsActivity.this.textColorIndex=textColorIndex;
				PrefUtils.putInt(DisplaySettingsActivity.this, DisplaySettingsActivity.KEY_TEXT_COLOR, textColorIndex);
			}
			
		}
		
	};
	
	SingleSelectActivity.OnItemSelectedListener effectTypeListener = new SingleSelectActivity.OnItemSelectedListener(){

		@Override
		public void onItemSelected(int id) {
			// The effect is saved and applied to AppManager immediately; unlike the grid and size
			// settings, no reset broadcast is sent.
			if(id<effectTypes.length){
				int effectType = effectTypes[id];
				DisplaySettingsActivity.this.effectType=effectType;
				PrefUtils.putInt(DisplaySettingsActivity.this, DisplaySettingsActivity.KEY_EFFECT_TYPE, effectType);
				AppManager.setEffectType(effectType);
			}
			
		}
		
	};
	
	SingleSelectActivity.OnItemSelectedListener pageAppRowListener = new SingleSelectActivity.OnItemSelectedListener(){

		@Override
		public void onItemSelected(int id) {
			if(id<pageAppRowValues.length){
				pageAppRow=pageAppRowValues[id];
				// The row count is saved before the broadcast is sent, so anything reading the
				// preference after the broadcast gets the new value.
				PrefUtils.putInt(DisplaySettingsActivity.this, DisplaySettingsActivity.KEY_PAGE_APP_ROW, pageAppRow);

				// 发送通知到HOME
				Intent intent = new Intent(Launcher.ACTION_RESET);
				sendBroadcast(intent);
			}
			
		}
		
	};
	
	SingleSelectActivity.OnItemSelectedListener pageAppColumnListener = new SingleSelectActivity.OnItemSelectedListener(){

		@Override
		public void onItemSelected(int id) {
			// Position 1 of columnValues stores 5 columns; the dock listener below uses the same
			// array.
			if(id<columnValues.length){
				pageAppColumn=columnValues[id];
				PrefUtils.putInt(DisplaySettingsActivity.this, DisplaySettingsActivity.KEY_PAGE_APP_COLUMN, pageAppColumn);

				// 发送通知到HOME
				Intent intent = new Intent(Launcher.ACTION_RESET);
				sendBroadcast(intent);
			}
			
		}
		
	};
	
	SingleSelectActivity.OnItemSelectedListener dockAppColumnListener = new SingleSelectActivity.OnItemSelectedListener(){

		@Override
		public void onItemSelected(int id) {
			if(id<columnValues.length){
				dockAppColumn=columnValues[id];
				PrefUtils.putInt(DisplaySettingsActivity.this, DisplaySettingsActivity.KEY_DOCK_APP_COLUMN, dockAppColumn);

				// 发送通知到HOME
				Intent intent = new Intent(Launcher.ACTION_RESET);
				sendBroadcast(intent);
				
			}
			
		}
		
	};
	
	SingleSelectActivity.OnItemSelectedListener iconSizeListener = new SingleSelectActivity.OnItemSelectedListener(){

		@Override
		public void onItemSelected(int id) {
			if(id<sizeValues.length){
				// Position 0 stores AppConfig.SIZE_SMALL and position 2 AppConfig.SIZE_BIG; the
				// label size listener maps positions the same way.
				int iconSize = sizeValues[id];
				DisplaySettingsActivity.this.iconSize=iconSize;
				PrefUtils.putInt(DisplaySettingsActivity.this, DisplaySettingsActivity.KEY_ICON_SIZE, iconSize);
				// 发送通知到HOME
				Intent intent = new Intent(Launcher.ACTION_RESET);
				sendBroadcast(intent);
				
			}
			
		}
		
	};
	SingleSelectActivity.OnItemSelectedListener labelSizeListener = new SingleSelectActivity.OnItemSelectedListener(){

		@Override
		public void onItemSelected(int id) {
			if(id<sizeValues.length){
				int labelSize = sizeValues[id];
				DisplaySettingsActivity.this.labelSize=labelSize;
				PrefUtils.putInt(DisplaySettingsActivity.this, DisplaySettingsActivity.KEY_LABEL_SIZE, labelSize);
				// 发送通知到HOME
				Intent intent = new Intent(Launcher.ACTION_RESET);
				sendBroadcast(intent);
				
			}
		}
		
	};
	/**
	 * A badge shows until its boolean preference becomes false; an unset preference counts as
	 * true, so both badges show on first use.
	 */
	private void refreshNewFeatureBadges() {
		if(PrefUtils.getBoolean(this, KEY_TEXT_COLOR_NEW_FEATURE, true)){
			textColorNewFeature.setVisibility(View.VISIBLE);
		} else {
			textColorNewFeature.setVisibility(View.GONE);
		}
		
		if(PrefUtils.getBoolean(this, KEY_EFFECT_NEW_FEATURE, true)){
			effectNewFeature.setVisibility(View.VISIBLE);
		} else {
			effectNewFeature.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Registers this activity as the click handler of the back button and every setting row, then
	 * caches the value views; it needs setContentView to have run first.
	 */
	private void bindViews() { 
		findViewById( R.id.back_btn ).setOnClickListener(this);
		
		findViewById( R.id.page_app_row ).setOnClickListener( this );
		findViewById( R.id.page_app_column ).setOnClickListener( this );
		findViewById( R.id.dock_app_column ).setOnClickListener( this );
		findViewById( R.id.icon_size ).setOnClickListener(this);
		findViewById( R.id.text_size ).setOnClickListener( this );
		findViewById( R.id.text_color ).setOnClickListener( this );
		findViewById( R.id.effect_type ).setOnClickListener( this );
		
		
		pageAppRowValue = findViewById(R.id.page_app_row_value);
		pageAppColumnValue = findViewById(R.id.page_app_column_value);
		dockAppColumnValue = findViewById(R.id.dock_app_column_value);
		textColorView = findViewById(R.id.text_color_view);
		iconSizeValue = findViewById(R.id.icon_size_value);
		textSizeValue = findViewById(R.id.text_size_value);
		effectTypeValue = findViewById(R.id.effect_type_value);
		textColorNewFeature = findViewById(R.id.text_color_new_feature);
		effectNewFeature = findViewById(R.id.effct_new_feature);
	}
	
	/**
	 * Each refresh method reloads one setting, using its default when unset, and redraws that
	 * setting's view.
	 */
	private void refreshPageAppRow() {
		pageAppRow = PrefUtils.getInt(this, KEY_PAGE_APP_ROW, AppConfig.DEFAULT_PAGE_APP_ROW);
		pageAppRowValue.setText(String.valueOf(pageAppRow));
	}
	
	private void refreshPageAppColumn() {
		pageAppColumn = PrefUtils.getInt(this, KEY_PAGE_APP_COLUMN, AppConfig.DEFAULT_PAGE_APP_COLUMN);
		pageAppColumnValue.setText(String.valueOf(pageAppColumn));
	}
	
	private void refreshDockAppColumn() {
		dockAppColumn = PrefUtils.getInt(this, KEY_DOCK_APP_COLUMN, AppConfig.DEFAULT_DOCK_APP_COLUMN);
		dockAppColumnValue.setText(String.valueOf(dockAppColumn));
	}
	
	private void refreshTextColor() {
		textColorIndex = PrefUtils.getInt(this, KEY_TEXT_COLOR, TEXT_COLOR_DEFAULT);
		// The stored index selects directly into TEXT_COLORS; for example, a stored 1 paints the
		// second entry.
		textColorView.setBackgroundColor(Color.parseColor(TEXT_COLORS[textColorIndex]));
	}
	
	/**
	 * A stored value that matches no constant leaves the label text unchanged, but it is still
	 * passed to AppManager, so the stored effect is reapplied on every resume.
	 */
	private void refreshEffectType() {
		effectType = PrefUtils.getInt(this, KEY_EFFECT_TYPE, EFFECT_DEFAULT);
		if(effectType == EFFECT_DEFAULT){
			effectTypeValue.setText(R.string.effect_default);
		} else if(effectType == EFFECT_ZROTATE){
			effectTypeValue.setText(R.string.effect_zrotate);
		} else if(effectType == EFFECT_SCALE){
			effectTypeValue.setText(R.string.effect_scale);
		} else if(effectType == EFFECT_WILD){
			effectTypeValue.setText(R.string.effect_wild);
		} else if(effectType == EFFECT_BULLDOZE){
			effectTypeValue.setText(R.string.effect_bulldoze);
		} else if(effectType == EFFECT_CARDSTACK){
			effectTypeValue.setText(R.string.effect_cardstack);
		} else if(effectType == EFFECT_CUBE){
			effectTypeValue.setText(R.string.effect_cube);
		} else if(effectType == EFFECT_FADE){
			effectTypeValue.setText(R.string.effect_fade);
		} else if(effectType == EFFECT_FLIP){
			effectTypeValue.setText(R.string.effect_flip);
		} else if(effectType == EFFECT_FLIPX){
			effectTypeValue.setText(R.string.effect_flipx);
		}
		AppManager.setEffectType(effectType);
	}
	
	private void refreshIconSize() {
		// Defaults to SIZE_MIDDLE; a value matching none of the three sizes leaves the label text
		// as it was.
		iconSize = PrefUtils.getInt(this, KEY_ICON_SIZE, AppConfig.SIZE_MIDDLE);
		if(iconSize == AppConfig.SIZE_MIDDLE){
			iconSizeValue.setText(R.string.setting_size_middle);
		} else if(iconSize == AppConfig.SIZE_SMALL){
			iconSizeValue.setText(R.string.setting_size_small);
		} else if(iconSize == AppConfig.SIZE_BIG){
			iconSizeValue.setText(R.string.setting_size_big);
		}
	}
	private void refreshLabelSize() {
		// Same mapping as refreshIconSize, applied to the label size view.
		labelSize = PrefUtils.getInt(this, KEY_LABEL_SIZE, AppConfig.SIZE_MIDDLE);
		if(labelSize == AppConfig.SIZE_MIDDLE){
			textSizeValue.setText(R.string.setting_size_middle);
		} else if(labelSize == AppConfig.SIZE_SMALL){
			textSizeValue.setText(R.string.setting_size_small);
		} else if(labelSize == AppConfig.SIZE_BIG){
			textSizeValue.setText(R.string.setting_size_big);
		}
	}
		
	/**
	 * Finds the position of the current row count, falling back to 0 when it is not in the array;
	 * for example, pageAppRow 5 gives position 1.
	 */
	private void showPageAppRowDialog() {
		int position=0;
		for(int i=0;i<pageAppRowValues.length;i++){
			if(pageAppRow==pageAppRowValues[i]){
				position=i;
				break;
			}
		}

		// The grid and size dialogs pass a null second string and mode 0, while the color and
		// effect dialogs pass the settings title and modes 1 and 2.
		SingleSelectActivity.show(
				this, 
				getString( R.string.page_app_row ), 
				null, 
				pageAppRowLabels, 
				position, 
				0,
				pageAppRowListener);
	}
	
	/**
	 * Same lookup as the row dialog, against columnValues; an unknown stored count preselects 4
	 * columns.
	 */
	private void showPageAppColumnDialog() {
		int position=0;
		for(int i=0;i<columnValues.length;i++){
			if(pageAppColumn==columnValues[i]){
				position=i;
				break;
			}
		}

		SingleSelectActivity.show(
				this, 
				getString( R.string.page_app_column ), 
				null, 
				columnLabels, 
				position, 
				0, 
				pageAppColumnListener);
	}
	
	private void showDockAppColumnDialog() {
		int position=0;
		for(int i=0;i<columnValues.length;i++){
			if(dockAppColumn==columnValues[i]){
				position=i;
				break;
			}
		}

		SingleSelectActivity.show(
				this, 
				getString( R.string.dock_app_column ), 
				null, 
				columnLabels, 
				position, 
				0,
				dockAppColumnListener);
	}
	
	/**
	 * Looks up the stored icon size in sizeValues; for example, AppConfig.SIZE_MIDDLE gives
	 * position 1.
	 */
	private void showIconSizeDialog() {
		int position=0;
		for(int i=0;i<sizeValues.length;i++){
			if(iconSize==sizeValues[i]){
				position=i;
				break;
			}
		}
		SingleSelectActivity.show(
				this, 
				getString( R.string.setting_icon_size), 
				null, 
				sizeLabels, 
				position,
				 0,
				 iconSizeListener);
	}
	
	private void showLabelSizeDialog() {
		int position=0;
		for(int i=0;i<sizeValues.length;i++){
			if(labelSize==sizeValues[i]){
				position=i;
				break;
			}
		}
		SingleSelectActivity.show(
				this, 
				getString( R.string.setting_label_size), 
				null, 
				sizeLabels, 
				position, 
				0,
				labelSizeListener);
	}
	
	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.back_btn) {
			DisplaySettingsActivity.this.finish();
		} else if ( viewId == R.id.text_color ) {
			// Converts the stored color index to its dialog position, defaulting to the first
			// entry.
			int position=0;
			for(int i=0;i<textColorIndices.length;i++){
				if(textColorIndex==textColorIndices[i]){
					position=i;
					break;
				}
			}

			SingleSelectActivity.show(
					this, 
					getString( R.string.setting_text_color ), 
					getString(R.string.launcher_settings), 
					TEXT_COLORS, 
					position, 
					1, 
					textColorListener);

		} else if ( viewId == R.id.effect_type ) {
			// Converts the stored effect to its dialog position; an effect not listed in
			// effectTypes preselects position 0.
			int position=0;
			for(int i=0;i<effectTypes.length;i++){
				if(effectType==effectTypes[i]){
					position=i;
					break;
				}
			}

			SingleSelectActivity.show(
					this, 
					getString( R.string.setting_effect_type ), 
					getString(R.string.launcher_settings), 
					effectLabels, 
					position, 
					2, 
					effectTypeListener);
		} else if ( viewId == R.id.page_app_row ) {
			showPageAppRowDialog();
		} else if ( viewId == R.id.page_app_column ) {
			showPageAppColumnDialog();
		} else if ( viewId == R.id.dock_app_column ) {
			showDockAppColumnDialog();
		} else if ( viewId == R.id.icon_size ) {
			showIconSizeDialog();
		} else if ( viewId == R.id.text_size ) {
			showLabelSizeDialog();
		} 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to be called before setContentView, or Android throws when the
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.display_seting_layout);

		Log.d("Activity", getClass().getName());
		
		
		sizeLabels[0]=getString(R.string.setting_size_small);
		sizeLabels[1]=getString(R.string.setting_size_middle);
		sizeLabels[2]=getString(R.string.setting_size_big);

		effectLabels[0]=getString(R.string.effect_default);
		effectLabels[1]=getString(R.string.effect_zrotate);
		effectLabels[2]=getString(R.string.effect_scale);
		effectLabels[3]=getString(R.string.effect_wild);
		effectLabels[4]=getString(R.string.effect_bulldoze);
		effectLabels[5]=getString(R.string.effect_cardstack);
		effectLabels[6]=getString(R.string.effect_cube);
		effectLabels[7]=getString(R.string.effect_fade);
		effectLabels[8]=getString(R.string.effect_flip);
		
		bindViews();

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
		// Reloads every setting whenever the screen returns to the foreground, so values saved by
		// the listeners show up in the views.
		super.onResume();
		ActivityStats.onResume(this);
		refreshPageAppRow();
		refreshPageAppColumn();
		refreshDockAppColumn();
		refreshTextColor();
		refreshIconSize();
		refreshLabelSize();
		refreshEffectType();
		
		
		refreshNewFeatureBadges();
	}

}
