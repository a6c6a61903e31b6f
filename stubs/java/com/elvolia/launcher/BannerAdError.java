// Stand-in for the ad SDK: it loads nothing and shows nothing.
package com.elvolia.launcher;

public class BannerAdError {
}
