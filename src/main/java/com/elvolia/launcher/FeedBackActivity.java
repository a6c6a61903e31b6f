/*
 * Shows a chat-style list of sent feedback and developer replies, and sends new feedback to a
 * server. On create, a background thread fetches the history, caches it in preferences under
 * "feedback_content", parses it and hands the list to the main thread. Sending runs on another
 * thread, which URL-encodes the text and device model into a GET request and adds the message when
 * the server answers "OK". Both threads report to uiHandler, which resets the send label and
 * either refreshes and scrolls the list (what 0) or shows a failure toast (what -1).
 */
package com.elvolia.launcher;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvolia.launcher.data.AdConfigHolder;
import com.elvolia.launcher.iphonex.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends Activity {
	private ListView listView;
	private Button sendButton;
	private EditText contentInput;
	private ImageView backIcon;
	
	private Context context;
	
	/**
	 * Read by the adapter and modified only inside runnables posted to uiHandler, so all changes
	 * happen on the main thread.
	 */
	private ArrayList<FeedbackMessage> messages = new ArrayList<FeedbackMessage>();
	
	private FeedbackAdapter feedbackAdapter;
	private int initialPage = 1;
	/**
	 * One row layout per message type; getItemViewType returns TYPE_USER or TYPE_DEVELOPER, which
	 * must stay below this count.
	 */
	private final int viewTypeCount = 2;
	private final int TYPE_USER = 0;
	private final int TYPE_DEVELOPER = 1;
	
	private boolean sending = false;
	private final String className = FeedBackActivity.class.getName();
	
	private void initViews(){
		backIcon = findViewById(R.id.icon_back);
		backIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		listView = findViewById(R.id.fb_reply_list);
		sendButton = findViewById(R.id.fb_send_btn);
		contentInput = findViewById(R.id.fb_send_content);
		AdConfigHolder.pendingAdRequest = false;
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The input is cleared even when it held only an empty string; empty text sends
				// nothing and leaves the button label unchanged.
				String content = contentInput.getText().toString();
				contentInput.getEditableText().clear();
				if(!TextUtils.isEmpty(content)){
					sendFeedback(content);
					// The label stays on "sending" until the next uiHandler message restores it.
					sendButton.setText(R.string.sending);
					
				}
			}
		});
	}
	
	// what == 0: refresh the list, what == -1: sending failed
	private Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Every message resets the label, including the refreshes sent by history loading.
			sendButton.setText(R.string.send);
			
			if(msg.what == 0){
				feedbackAdapter.notifyDataSetChanged();
				listView.setSelection(feedbackAdapter.getCount() - 1);
			}else if(msg.what == -1){
				Toast.makeText(FeedBackActivity.this, getResources().getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
			}
		}
	};
	private void sendFeedback(final String content) {
		new Thread(new Runnable() {
			public void run() {
				sending = true;
					
				// If UTF-8 encoding throws, both fields are sent as "unknown".
				String encodedContent = "unknown";
				String encodedDevModel = "unknown";
				try {
					encodedContent = URLEncoder.encode(content,"utf-8");
					encodedDevModel = URLEncoder.encode(PrefUtils.getDeviceModel(),"utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

                
                // URLEncoder turns spaces into plus signs, so the content "hi there" is sent as
                // "&content=hi+there".
                String fullUrl = ApiUrls.getUserFeedbackUrl()
                    + "?screen=" + PrefUtils.getScreenSize( FeedBackActivity.this )
                    + "&content=" + encodedContent
                    + "&devmodel=" + encodedDevModel;
                Log.e(className, "getUserFeedbackUrl  result=" + fullUrl);
				String result = HttpUtil.get( fullUrl );
                Log.e(className, "getUserFeedbackUrl  result=" + result);

				// A null reply from HttpUtil.get is reported as a failure.
				if(result == null){
					uiHandler.sendEmptyMessage(-1);
				} else {
					sending = false;
					try {
						JSONObject home = new JSONObject(result);
						if(!home.has("data")){
							uiHandler.sendEmptyMessage(-1);
							return;
						}
						// A missing "data" or "message" key reports the send as failed and
						// appends nothing.
						String data = home.getString("data");
						if(data == null){
							return;
						}
						JSONObject jsonData = new JSONObject(data);
						if(!jsonData.has("message")){
							uiHandler.sendEmptyMessage(-1);
							return;
						} 
						String message = jsonData.getString("message");
						if(message == null){
							return;
						}
						// Only an exact "OK" adds a row; any other message still refreshes the
						// list, without a toast.
						if(message.equals("OK")){
							final FeedbackMessage feedbackMessage = new FeedbackMessage();
							feedbackMessage.content = content;
							feedbackMessage.type = TYPE_USER;
							feedbackMessage.timestamp = System.currentTimeMillis();
							// Added on the main thread, where the adapter reads messages, ahead
							// of the refresh below.
							uiHandler.post(new Runnable() {
								public void run() {
									messages.add(feedbackMessage);
								}
							});
						}
					} catch (JSONException e) {
						// A malformed reply refreshes the list with no new row and no failure
						// toast.
						uiHandler.sendEmptyMessage(0);
						e.printStackTrace();
						return;
					}
					uiHandler.sendEmptyMessage(0);
				}
			}



		}).start();
	}
	/**
	 * The cache is overwritten only when the fetch succeeds; otherwise the cached JSON is parsed,
	 * so earlier history still shows after a failed request.
	 */
	private void loadFeedbackHistory() {
		new Thread(new Runnable() {
			public void run() {
				String history = HttpUtil.get(ApiUrls.getFeedbackHistoryUrl());
				if (history != null) {
					PrefUtils.putString(context, "feedback_content", history);
				}
				String result = PrefUtils.getString(context, "feedback_content", null);
				Log.e("feedback", "result=" + result);
				if (result != null) {
					try {
						JSONObject home = new JSONObject(result);
						if(home == null || !home.has("data")){
							return;
						}
						JSONArray data = home.getJSONArray("data");
						if (null == data) {
							return;
						}
						// Parsed into a list of its own, which replaces messages on the main
						// thread, where the adapter reads them. Bad JSON leaves the list in place.
						final ArrayList<FeedbackMessage> loaded = new ArrayList<FeedbackMessage>();
						

						// Each entry with a "status" key adds a user row, then a developer row
						// when status is 1 and reply_content is non-null; two entries with one
						// reply give three rows. Entries without "status" are skipped.
						for(int i=0;i<data.length();i++){
							JSONObject entry = (JSONObject) data.get(i);
							if(entry.has("status")){	
								FeedbackMessage feedbackMessageUser = new FeedbackMessage();
								feedbackMessageUser.content = entry.getString("feedback_content");
								feedbackMessageUser.type = TYPE_USER;
								loaded.add(feedbackMessageUser);
								
								if(entry.getInt("status")==1 && (entry.getString("reply_content")!=null) ){
									FeedbackMessage feedbackMessageDeveloper = new FeedbackMessage();
									feedbackMessageDeveloper.content = entry.getString("reply_content");
									feedbackMessageDeveloper.type = TYPE_DEVELOPER;
									loaded.add(feedbackMessageDeveloper);
								}
							}
						}
						uiHandler.post(new Runnable() {
							public void run() {
								messages.clear();
								messages.addAll(loaded);
							}
						});

					} catch (JSONException e) {
						uiHandler.sendEmptyMessage(0);
						e.printStackTrace();
						return;
					}
					uiHandler.sendEmptyMessage(0);
				}
			}

		}).start();
		
		// Sent at once on the main thread, before the worker finishes, so the list draws its
		// current contents; the worker sends another refresh after posting the parsed list.
		uiHandler.sendEmptyMessage(0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.d("Activity", getClass().getName());
		setContentView(R.layout.activity_feedback);
		// Kept for the worker threads' preference access and for inflating rows in the adapter.
		context=this;
		initViews();
		// The adapter is set before loading starts, since every what 0 message calls
		// notifyDataSetChanged on it.
		feedbackAdapter=new FeedbackAdapter();
		listView.setAdapter(feedbackAdapter);
		loadFeedbackHistory();
	}

	@Override
	public void onPause() {
		super.onPause();
		ActivityStats.onPause(this);
		AdConfigHolder.getInstance().setAdShown(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		ActivityStats.onResume(this);
	}
	
	class FeedbackAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return viewTypeCount;
		}

		@Override
		public int getItemViewType(int position) {
			FeedbackMessage feedbackMessage = messages.get(position);
			return TYPE_DEVELOPER == feedbackMessage.type ? TYPE_DEVELOPER : TYPE_USER;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			final FeedbackMessage feedbackMessage = messages.get(position);
			
			if(convertView == null){
				
				if(TYPE_DEVELOPER == feedbackMessage.type){
					convertView = LayoutInflater.from(context).inflate(R.layout.custom_fb_dev_reply, null);
				}else{
					convertView = LayoutInflater.from(context).inflate(R.layout.custom_fb_user_reply, null);
				}
				
				holder = new ViewHolder();
				holder.contentView = convertView.findViewById(R.id.fb_reply_content);
				holder.progressBar = convertView.findViewById(R.id.fb_reply_progressBar);
				holder.failedIcon = convertView.findViewById(R.id.fb_reply_state_failed);
				holder.dateView = convertView.findViewById(R.id.fb_reply_date);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.contentView.setText(feedbackMessage.content);
			
			return convertView;
		}
		
		class ViewHolder{
			TextView contentView;
			ProgressBar progressBar;
			ImageView failedIcon;
			TextView dateView;
		}
		
		
	}
	
	/**
	 * timestamp is set only for messages sent in this session; rows from history keep 0.
	 */
	class FeedbackMessage{
		String content ;
		long timestamp;
		int type;
	}
	
	
	
}
