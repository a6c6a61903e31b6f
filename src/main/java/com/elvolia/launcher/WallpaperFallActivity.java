/*
 * Lists a category's wallpapers page by page in a list whose rows alternate between two and three
 * thumbnails. startFetch runs fetchWallpapers on a new thread, and the reply is posted back to the
 * main thread for parseWallpapers. parseWallpapers appends the page to wallpapers and signals the
 * handler to update the adapter, the spinner and the pull-to-refresh view. Scrolling to the last
 * row asks for the next page, and a pull-to-refresh restarts from page 1. getView maps rows onto
 * five-item groups of wallpapers and records each thumbnail's ImageView in viewsByUrl so
 * imageCallback can place the loaded bitmap.
 */
package com.elvolia.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elvolia.launcher.ImageLoader.ImageLoadCallback;
import com.elvolia.launcher.ImageLoader.ImageLoadResult;
import com.elvolia.launcher.ImageLoaderBase.CancelListener;
import com.elvolia.launcher.data.WallpaperItem;
import com.elvolia.launcher.data.WallpaperRepository;
import com.elvolia.launcher.iphonex.R;
import com.elvolia.launcher.widget.RefreshableView;
import com.elvolia.launcher.widget.RefreshableView.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperFallActivity extends Activity implements View.OnClickListener
{
	private ListView listView;
	private WallpaperAdapter adapter;
	private ProgressBar loadingProgress;
	private TextView catTitle;
	private ImageView errorImage;
	private RefreshableView refreshableView;
	private ImageLoader imageLoader;
	/**
	 * Read from the intent once in initViews and sent as the category_id query parameter of every
	 * page request.
	 */
	private String categoryId;
	
	protected static String CAT_NAME_KEY = "catName";
	public static String CAT_ID_KEY = "catId";

	private ArrayList<WallpaperItem> wallpapers = new ArrayList<WallpaperItem>();
	/**
	 * Maps a thumbnail URL to the ImageView most recently bound to it; binding the same URL again
	 * replaces the earlier view, and entries are never removed.
	 */
	private HashMap<String, ImageView> viewsByUrl = new HashMap<String, ImageView>();
	
	/**
	 * Message codes for handler: a page was added, the reply held no items, or the request or
	 * parse failed.
	 */
	private final int MSG_LOADED = 4;
	private final int MSG_NO_DATA = 8;
	private final int MSG_ERROR = 10;
	/**
	 * Created on the main thread, so both its messages and the Runnable posted by fetchWallpapers
	 * run there, where the views and the adapter's list are used.
	 */
	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{

			case MSG_LOADED:
				if (null != loadingProgress)
				{
					loadingProgress.setVisibility(View.INVISIBLE);
				}
				errorImage.setVisibility(View.INVISIBLE);
				adapter.notifyDataSetChanged();
				refreshableView.finishRefresh();
				break;
			// An empty page stops the spinner and the refresh and leaves the list as it is.
			case MSG_NO_DATA:
				if (null != loadingProgress)
				{
					loadingProgress.setVisibility(View.INVISIBLE);
				}
				refreshableView.finishRefresh();
				break;
			case MSG_ERROR:
				refreshableView.finishRefresh();
				// The error image replaces the spinner only while the spinner is still showing,
				// which is only before the first reply since nothing here shows it again; a failed
				// later page or refresh just ends the refresh animation.
				if (null != loadingProgress && loadingProgress.getVisibility() == View.VISIBLE)
				{
					loadingProgress.setVisibility(View.INVISIBLE);
					errorImage.setVisibility(View.VISIBLE);
				}
			default:
				break;
			}
		}

	};

	private void initViews()
	{
		categoryId = this.getIntent().getStringExtra(CAT_ID_KEY);
		loadingProgress = findViewById(R.id.loading_progressbar);
		errorImage = findViewById(R.id.img_connect_error);
		catTitle = findViewById(R.id.wallpaper_cat_title);
		// Concatenating with an empty string turns a missing extra into the text "null" instead of
		// passing null to setText.
		catTitle.setText(""+getIntent().getStringExtra(CAT_NAME_KEY));
		refreshableView = findViewById(R.id.refreshable_view);
		listView = findViewById(R.id.wallpaper_fall_listview);
		adapter = new WallpaperAdapter();
		listView.setAdapter(adapter);
		findViewById(R.id.icon_back).setOnClickListener(this);
		listView.setOnScrollListener(new OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling settles with the last row on screen the next page is requested;
				// pageNumber already points past the pages received, so a page that failed or came
				// back empty is asked for again.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					if(view.getLastVisiblePosition() == view.getCount() - 1 ){
						loadWallpapers();
					}
					
				}
				
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
		refreshableView.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh()
			{
				// Resetting to page 1 makes parseWallpapers clear the list when the first page
				// arrives, and makes it drop any reply for an older page still in flight.
				pageNumber =1;
				startFetch(WallpaperFallActivity.this);
				
			}
		}, 0);
		// The spinner is made visible only here, for the first load.
		if(null != loadingProgress){
			loadingProgress.setVisibility(View.VISIBLE);
		}
		loadWallpapers();
	
	}
	private void loadWallpapers(){
			startFetch(this);
	}
	private int pageNumber =1;
	
	/**
	 * Synchronized so that a refresh and a scroll-triggered request run one after another;
	 * parseWallpapers advances pageNumber.
	 */
	private synchronized void fetchWallpapers(Context cont)
	{

		// Captured before the blocking request so parseWallpapers can tell whether the reply is
		// still for the page it expects.
		final int requested = pageNumber;
		String url = ApiUrls.getWallpaperListUrl() + "?category_id="+categoryId;
		url += "&page="+requested;
		// Blocks this background thread until the request returns; a null result is treated as a
		// failure by parseWallpapers.
		final String returnMessage = HttpUtil.get(url);
		handler.post(new Runnable() {
			public void run() {
				parseWallpapers(returnMessage, requested);
			}
		});
	}

	/** Runs on the main thread, where the adapter reads wallpapers. */
	private void parseWallpapers(String returnMessage, int requested) {
		// A reply for a page that is no longer the next one (a refresh restarted paging, or
		// another fetch got it first) is dropped, so no page is added twice.
		if (requested != pageNumber)
		{
			return;
		}
		if (returnMessage == null)
		{
			handler.sendEmptyMessage(MSG_ERROR);
		} else
		{
			Log.e("getInternalWallpaperInfos", "+++++++++" + returnMessage);

			JSONObject json;
			try
			{
				json = new JSONObject(returnMessage);
				if (json != null && json.has("data"))
				{
					// The payload is nested: the outer object's data field is a JSON string
					// holding another object, whose own data field is the array of wallpapers.
					String dataStr = json.getString("data");
					if (dataStr == null) return;
					json = new JSONObject(dataStr);
					if (json != null && json.has("data"))
					{
						JSONArray array = json.getJSONArray("data");
						if (array != null && array.length() >= 1)
						{
							// Items go into a separate list first, so an entry missing imageid,
							// url or url_small throws JSONException before anything reaches
							// wallpapers, and the whole page is reported as an error.
							ArrayList<WallpaperItem> parsed = new ArrayList<WallpaperItem>();
							for (int i = 0; i < array.length(); i++)
							{
								WallpaperItem wallpaper = new WallpaperItem();
								JSONObject obj = (JSONObject) array.get(i);
								wallpaper.imageId = obj.getString("imageid");
								wallpaper.url = obj.getString("url");
								wallpaper.smallUrl = obj.getString("url_small");
								parsed.add(wallpaper);
							}
							// On a refresh the old items are cleared only now, after the
							// replacement page has parsed, so the list stays filled while the
							// request runs.
							if (pageNumber==1) {
								wallpapers.clear();
							}
							// pageNumber advances only after a non-empty page that parsed whole,
							// so a failed or empty request asks for the same page next time.
							pageNumber++;
							wallpapers.addAll(parsed);
						} else
						{
							handler.sendEmptyMessage(MSG_NO_DATA);
							return;
						}

					} else
					{
						handler.sendEmptyMessage(MSG_ERROR);
						return;
					}
				} else
				{
					handler.sendEmptyMessage(MSG_ERROR);
					return;
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
				handler.sendEmptyMessage(MSG_ERROR);
				return;
			}

			// Only a reply that added items reaches this point; the raw reply is passed to the
			// repository before the list is redrawn.
			WallpaperRepository.getInstance().save(returnMessage);
			handler.sendEmptyMessage(MSG_LOADED);
		}
	}

	public void startFetch(final Context cont)
	{
		new Thread()
		{
			public void run()
			{
				fetchWallpapers(cont);
			}
		}.start();
	}

	class WallpaperAdapter extends BaseAdapter
	{

		/**
		 * Every five wallpapers fill one two-image row and one three-image row. For 7 items,
		 * (7-1)/5 = 1 full pair and 7-5 = 2 left over fit one two-image row, giving 3 rows. For 8
		 * items, the 3 left over also need a three-image row, giving 4.
		 */
		public int getCount()
		{
			Log.e("mWallpaperList", "size()++++++=" + wallpapers.size());
			if (wallpapers != null
					&& wallpapers.size() != 0)
			{   
				//one wallpaper is one count
				if (wallpapers.size() == 1) {
					return 1	;
				}
					// rows alternate between two and three images, five per pair of rows
					return wallpapers.size()
						- (wallpapers.size() - 1) / 5 * 5 <= 2 ? (wallpapers.size() - 1) / 5 * 2 + 1
						: (wallpapers.size() - 1) / 5 * 2 + 2;
			} else
			{
				return 0;
			}
		}

		public Object getItem(int position)
		{

			return null;
		}

		public long getItemId(int position)
		{

			return 0;
		}
		@Override
		public int getViewTypeCount()
		{
			return 2;
		}
		/**
		 * Even rows use the two-image layout and odd rows the three-image one. Returning position
		 * % 2 with two view types makes the list recycle a view only into a row of the same kind,
		 * which keeps the holder casts below valid.
		 */
		@Override
		public int getItemViewType(int position)
		{
			return position % 2;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TwoImageHolder twoImageHolder;
			ThreeImageHolder threeImageHolder;
			if (convertView == null) {
				threeImageHolder=null;
				twoImageHolder=null;
				if (position == 0 || position % 2 == 0) {
					convertView = LayoutInflater.from(WallpaperFallActivity.this).inflate(
							R.layout.item_wall_paper_fall_1, null);	
					twoImageHolder=new TwoImageHolder();
					twoImageHolder.firstImage = convertView.findViewById(R.id.img_main_1);
					twoImageHolder.secondImage = convertView.findViewById(R.id.img_main_2);
					convertView.setTag(twoImageHolder);
				} else {
					convertView = LayoutInflater.from(WallpaperFallActivity.this).inflate(
							R.layout.item_wall_paper_fall_2, null);
					threeImageHolder=new ThreeImageHolder();
					threeImageHolder.firstImage = convertView
							.findViewById(R.id.img_main_1);
					threeImageHolder.secondImage = convertView
							.findViewById(R.id.img_main_2);
					threeImageHolder.thirdImage = convertView
							.findViewById(R.id.img_main_3);
					convertView.setTag(threeImageHolder);
				}
			}else {
				threeImageHolder=null;
				twoImageHolder=null;
				if (position == 0 || position % 2 == 0) {
					twoImageHolder=(TwoImageHolder) convertView.getTag();
					
				}else {
					threeImageHolder=(ThreeImageHolder) convertView.getTag();
				}
			}

			// Created on the first row bound and shared by every thumbnail after that.
			if(imageLoader==null){
				imageLoader =new ImageLoader();
			}
			if (position == 0 || position % 2 == 0) {
				
				
				// An even row p starts at item (p/2)*5, since (p+1)/2 equals p/2 for even p; row 2
				// shows items 5 and 6. Slots past the end of the list are left as they are.
				if (((position + 1) / 2) * 5 < wallpapers.size()) {
					final WallpaperItem wallpaper = wallpapers.get(((position + 1) / 2) * 5);
					// The tag records which wallpaper this view now shows, for the click listener
					// and for imageCallback's check against recycled views.
					twoImageHolder.firstImage.setTag(wallpaper);
					twoImageHolder.firstImage.setImageResource(R.drawable.loading_img);
					if (wallpaper!=null) {
						viewsByUrl.put(wallpaper.smallUrl,  twoImageHolder.firstImage);
						imageLoader.loadImage( wallpaper.smallUrl,imageCallback);
						twoImageHolder.firstImage.setOnClickListener(itemClickListener);
						
					}
				}
				
				if (((position + 1) / 2) * 5 + 1 < wallpapers.size()) {
					final WallpaperItem wallpaper = wallpapers.get(((position + 1) / 2) * 5 + 1);
					twoImageHolder.secondImage.setTag(wallpaper);
					twoImageHolder.secondImage.setImageResource(R.drawable.loading_img);
					
					if (wallpaper!=null) {
						viewsByUrl.put( wallpaper.smallUrl, twoImageHolder.secondImage);
						imageLoader.loadImage( wallpaper.smallUrl,imageCallback);
						twoImageHolder.secondImage.setOnClickListener(itemClickListener);
					}
				}
			} else {
				
				// An odd row p shows items (p/2)*5+2 to (p/2)*5+4, the three after the preceding
				// two-image row; row 3 shows items 7, 8 and 9.
				if ((position / 2) * 5 + 2 < wallpapers.size()) {
					final WallpaperItem wallpaper = wallpapers.get((position / 2) * 5 + 2);
					threeImageHolder.firstImage.setTag(wallpaper);
					threeImageHolder.firstImage.setImageResource(R.drawable.loading_img);
					if (wallpaper!=null) {
						viewsByUrl.put( wallpaper.smallUrl, threeImageHolder.firstImage);
						imageLoader.loadImage( wallpaper.smallUrl,imageCallback);
						threeImageHolder.firstImage.setOnClickListener(itemClickListener);
					}
				}
				
				if ((position / 2) * 5 + 3 < wallpapers.size()) {
					final WallpaperItem wallpaper = wallpapers.get((position / 2) * 5 + 3);
					threeImageHolder.secondImage.setTag(wallpaper);
					threeImageHolder.secondImage.setImageResource(R.drawable.loading_img);
					if (wallpaper!=null) {
						viewsByUrl.put( wallpaper.smallUrl, threeImageHolder.secondImage);
						imageLoader.loadImage( wallpaper.smallUrl,imageCallback);
						threeImageHolder.secondImage.setOnClickListener(itemClickListener);
					}
				}
				
				
				if ((position / 2) * 5 + 4 < wallpapers.size()) {
					
					final WallpaperItem wallpaper = wallpapers.get((position / 2) * 5 + 4);
					threeImageHolder.thirdImage.setTag(wallpaper);
					threeImageHolder.thirdImage.setImageResource(R.drawable.loading_img);
					if (wallpaper!=null) {
						viewsByUrl.put( wallpaper.smallUrl, threeImageHolder.thirdImage);
						imageLoader.loadImage( wallpaper.smallUrl,imageCallback);
						threeImageHolder.thirdImage.setOnClickListener(itemClickListener);
					}
				}
			}
			return convertView;
		}

		 class TwoImageHolder {
			ImageView firstImage;
			ImageView secondImage;
		}

		 class ThreeImageHolder {
			ImageView firstImage;
			ImageView secondImage;
			ImageView thirdImage;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{

		case 10101:
			Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
			Intent choice = new Intent(Intent.ACTION_CHOOSER);
			choice.putExtra(Intent.EXTRA_INTENT, intent);
			choice.putExtra(Intent.EXTRA_TITLE, getString(R.string.choose_wallpaper));
			startActivity(choice);
			break;
		case R.id.icon_back:
			finish();
			
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wallpaperfall);
		Log.d("Activity", getClass().getName());
		initViews();
	}
	
	
	ImageLoadCallback imageCallback = new ImageLoadCallback()
	{
		@Override
		public void onLoadStart() {
		}

		@Override
		public void onImageLoaded(String uri,final Bitmap bitmap) {
			if(bitmap!=null){
				ImageView imageView =viewsByUrl.get(uri);
				if (imageView!=null) {
					WallpaperItem wallpaper =(WallpaperItem) imageView.getTag();
					// Because rows are recycled, the view registered for this URL may since have
					// been bound to another wallpaper, so the bitmap is set only if the view's tag
					// still carries this URL.
					if(wallpaper.smallUrl.equals(uri)){
						imageView.setImageBitmap(bitmap);
					}
				}else {
					Log.e("ImageView", "imageView=null"+"||"+"uri=>"+uri);
				}
			}
		}

		@Override
		public ImageLoadResult getResult() {
			return null;
		}
	};

	OnClickListener itemClickListener =new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is the WallpaperItem set in getView; the preview receives its id, thumbnail
			// URL and full URL, and nothing opens when the id is null.
			WallpaperItem wallpaper = (WallpaperItem) v.getTag();
				String picId = wallpaper.imageId;
				String picUrl =wallpaper.url;
				if (picId != null) {
					Intent intent = new Intent();
					intent.setClass(WallpaperFallActivity.this, WallpaperPreviewActivity.class);
					intent.putExtra(WallpaperPreviewActivity.PIC_ID_KEY, picId);
					intent.putExtra(WallpaperPreviewActivity.SMALL_PIC_URL_KEY, wallpaper.smallUrl);
					intent.putExtra(WallpaperPreviewActivity.PIC_URL_KEY, picUrl);
					startActivity(intent);
				}
		}
	};
	public void onDestroy()
	{
		super.onDestroy();
		if (imageLoader != null) imageLoader.setCancelListener(null);
	}

	public void onPause() {
		super.onPause();
		ActivityStats.onPause(this);
	}

	public void onResume() {
		super.onResume();
		ActivityStats.onResume(this);
	}


}
