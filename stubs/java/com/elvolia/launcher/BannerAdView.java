// Stand-in for the ad SDK: it loads nothing and shows nothing.
package com.elvolia.launcher;

import android.content.Context;
import android.view.View;

public class BannerAdView extends View {

	public BannerAdView(Context context, String placementId, BannerAdSize size) {
		super(context);
		setVisibility(GONE);
	}

	public void setAdListener(BannerAdListener listener) {
	}

	public void loadAd() {
	}
}
