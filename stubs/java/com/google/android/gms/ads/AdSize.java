// Stand-in for the ad SDK: it loads nothing and shows nothing.
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize a = new AdSize();
	public static final AdSize e = new AdSize();
}
