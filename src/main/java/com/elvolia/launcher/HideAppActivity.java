/*
 * Lists installed apps with a checkbox on each row that hides or unhides that app, and switches
 * between an all-apps view and a hidden-only view. Both loaders fill allApps from a manager and
 * post a refresh message. The handler copies allApps into shownApps, which the adapter reads, and
 * sets the empty text. The listening flag is cleared while code sets checkbox state, so only user
 * taps reach checkListener. Any hide or unhide sets changed, and onPause then broadcasts
 * Launcher.ACTION_RESET.
 */
package com.elvolia.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvolia.launcher.data.AppInfo;
import com.elvolia.launcher.data.AppDataManager;
import com.elvolia.launcher.data.HiddenAppManager;
import com.elvolia.launcher.iphonex.R;

import java.util.ArrayList;

public class HideAppActivity extends Activity implements View.OnClickListener{
	
	private Button allButton;
	private Button hiddenButton;
	private ListView listView;
	private TextView emptyText;
	
	private final String TAG = HideAppActivity.class.getSimpleName();
	
	private AppAdapter adapter;
	private LayoutInflater inflater;
	/**
	 * True in the hidden-only view; it decides whether the empty text shows, how visibleIcon is
	 * drawn and whether unhiding reloads the list.
	 */
	private boolean hiddenMode;// 已隐藏模式
	/**
	 * Gate for checkListener: while it is false, checkbox changes made by code are ignored instead
	 * of hiding or unhiding apps.
	 */
	private boolean listening = true;
	
	private ArrayList<AppInfo> allApps = new ArrayList<AppInfo>();
	private ArrayList<AppInfo> shownApps = new ArrayList<AppInfo>();
	
	private final int refreshWhat = 1;
	/**
	 * Created on the main thread, so refreshes run there after the current click or lifecycle
	 * callback returns.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case refreshWhat:
				if(allApps!=null){
					// shownApps 承载显示的数据
					shownApps.clear();
					shownApps.addAll(allApps);
					adapter.notifyDataSetChanged();
				}
				// The empty text appears only in the hidden view; an empty all-apps list just
				// shows no rows.
				if (hiddenMode && 
						(shownApps == null || shownApps.size()==0)) {
					// 显示当前列表是空的
					emptyText.setVisibility(View.VISIBLE);
				}
				else{
					emptyText.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Set by any hide or unhide since the last onResume; onPause uses it to decide whether to send
	 * the reset broadcast.
	 */
	private boolean changed; 

	/**
	 * 初始化界面
	 */
	private void initViews() {
		inflater = LayoutInflater.from(this);
		
		listView = findViewById(R.id.list);
		adapter = new AppAdapter();
		listView.setAdapter(adapter);
		listView.setDividerHeight(1);
		emptyText = findViewById(R.id.empty_text);
		
		allButton = findViewById(R.id.selector_all);
		allButton.setOnClickListener(this);
		hiddenButton = findViewById(R.id.selector_hidden);
		hiddenButton.setOnClickListener(this);

		findViewById(R.id.back_btn).setOnClickListener(this);
		loadAllApps();
	}
	
	/**
	 * 显示全部模式
	 */
	private void showAll() {
		hiddenMode = false;
		emptyText.setVisibility(View.GONE);
		loadAllApps();
		updateSelectors();
	}

	/**
	 * 已隐藏模式
	 */
	private void showHidden() {
		hiddenMode = true;
		loadHiddenApps();
		updateSelectors();
	}
	
	/**
	 * 更新上方选择器的状态
	 */
	private void updateSelectors() {
		listening = false;
		if (hiddenMode) {
			allButton.setSelected(false);
			hiddenButton.setSelected(true);
		} else {
			allButton.setSelected(true);
			hiddenButton.setSelected(false);
		}
		listening = true;
	}

	/**
	 * 加载所有安装应用
	 */
	private void loadAllApps() {
		allApps.clear();
		allApps.addAll(AppDataManager.getInstance().getAllApps());
		handler.sendEmptyMessage(refreshWhat);
	}
	
	/**
	 * 加载所有已隐藏应用
	 */
	private void loadHiddenApps() {
		allApps.clear();
		allApps.addAll(HiddenAppManager.getInstance().getHiddenApps());
		Log.e("click", "HiddenApps()="+HiddenAppManager.getInstance().getHiddenApps().size());
		handler.sendEmptyMessage(refreshWhat);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hide_app_layout);
		Log.d("Activity", getClass().getName());
		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		AdLifecycle.onResume(this);
		// Resetting here means the broadcast in onPause covers only the edits made since this
		// resume.
		changed = false;
		updateSelectors();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AdLifecycle.onPause(this);
		
		if (changed) {
			sendBroadcast(new Intent(Launcher.ACTION_RESET));
		}
	}

	CheckBox.OnCheckedChangeListener checkListener = new CheckBox.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (listening) {
				// getView stored the holder as the checkbox tag, and its appInfo is the app bound
				// to that row now, even after the row is recycled.
				ViewHolder holder = (ViewHolder) buttonView.getTag();
				if (isChecked) {
					HiddenAppManager.getInstance().hide(holder.appInfo);//添加隐藏
					holder.visibleIcon.setVisibility(View.INVISIBLE);
				} else {// 取消隐藏
					HiddenAppManager.getInstance().unhide(holder.appInfo);//移除隐藏
					// In the hidden view an unhidden app must leave the list, so the hidden apps
					// are reloaded; in the all view the row stays and only its icon comes back.
					if (hiddenMode) {
						loadHiddenApps();
					} else {
						holder.visibleIcon.setVisibility(View.VISIBLE);
					}
				}
				changed = true;
			}
		}
	};
	
	class AppAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return shownApps!=null?shownApps.size():0;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if( convertView == null ) {
				convertView = inflater.inflate(R.layout.hide_app_list_item, null);
				holder = new ViewHolder();
				holder.title = convertView.findViewById(R.id.app_title);
				holder.icon = convertView.findViewById(R.id.app_icon);
				holder.visibleIcon = convertView.findViewById(R.id.visible_icon);
				holder.checkBox = convertView.findViewById(R.id.hidden_checkbox);
				// The listener is attached once for each inflated row and kept through recycling;
				// the app it acts on comes from the tag set below.
				holder.checkBox.setOnCheckedChangeListener(checkListener);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}

			AppInfo info = shownApps.get(position);
			holder.appInfo = info;
			holder.title.setText(info.title);
			holder.checkBox.setTag(holder);

			if (info.icon != null) {
				holder.icon.setImageBitmap(info.icon);
			}
			
			// setChecked calls checkListener synchronously, so listening is off here; otherwise
			// binding a recycled row would hide or unhide the app it now shows.
			listening = false;
			if (HiddenAppManager.getInstance().isHidden(info.componentName)) {
				// 已隐藏 [模式]是不显示隐藏图标
				holder.visibleIcon.setVisibility(View.INVISIBLE);
				holder.checkBox.setChecked(true);
			} else {
				holder.visibleIcon.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(false);
			}
			// In the hidden view every listed app is hidden, so the icon is removed from the
			// layout instead of being left invisible.
			if (hiddenMode) {
				holder.visibleIcon.setVisibility(View.GONE);
			}
			listening = true;
			
			return convertView;
		}
	}
	
	class ViewHolder {
		public CheckBox checkBox;
		public TextView title;
		public ImageView icon;
		public View visibleIcon;
		public AppInfo appInfo;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_btn) {
			finish();
		} else if (id == R.id.selector_all) {
			showAll();
		} else if (id == R.id.selector_hidden) {
			showHidden();
		}
	}
	
}
