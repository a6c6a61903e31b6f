/*
 * Shows a full-screen guide layout with no title bar; a click on its frame closes it, and pause
 * and resume are passed on to AdLifecycle.
 */
package com.elvolia.launcher;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elvolia.launcher.iphonex.R;

public class GuideTouchActivity extends Activity {
	ImageView guideHead;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide_touch);
		Log.d("Activity", getClass().getName());
		// FLAG_TRANSLUCENT_STATUS exists only from API 19, so older devices keep the normal status
		// bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		} 
		 guideHead = findViewById(R.id.guide_head);
		// A tap anywhere on the frame view finishes the activity and returns to whatever launched
		// it.
		findViewById(R.id.guide_touch_frame).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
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
	
}
