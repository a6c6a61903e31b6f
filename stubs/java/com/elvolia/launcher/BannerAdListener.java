// Stand-in for the ad SDK: it loads nothing and shows nothing.
package com.elvolia.launcher;

public interface BannerAdListener {

	void onAdLoaded(BannerAd ad);

	void onError(BannerAd ad, BannerAdError error);

	void onAdClicked(BannerAd ad);
}
