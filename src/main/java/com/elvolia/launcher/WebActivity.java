/*
 * Shows a web page in a WebView with JavaScript enabled, at a URL that ApiUrls builds from the
 * number 76, the device's Android ID and the PREF_GAID preference (null if unset). A spinner
 * covers loading until progress reaches 100. The back key steps back through the page history
 * before falling back to the default key handling.
 */
package com.elvolia.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.elvolia.launcher.iphonex.R;

public class WebActivity extends Activity{
	
	private WebView webView;
	private ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_web);
		Log.d("Activity", getClass().getName());
		webView = findViewById(R.id.web_view);
		progressBar = findViewById(R.id.loading_progressbar);
		webView.getSettings().setJavaScriptEnabled(true);

		String id = Settings.Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		String gaid = PrefUtils.getString(this, "PREF_GAID", null);
		String url = ApiUrls.getWebUrl(76, id, gaid);
		webView.loadUrl(url);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				Log.e("WebView", "newProgress = "+newProgress);
				// The spinner is hidden the first time a page reports 100 percent, and nothing
				// here shows it again.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning true after stepping back in the WebView's history keeps the activity open;
		// once no history remains, the key goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else{
			return super.onKeyDown(keyCode, event);
		}
	}

}
