// Stand-in for the ad SDK: it loads nothing and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class e extends AdView {

	public e(Context context) {
		super(context);
	}
}
