// Stand-in for the ad SDK: it loads nothing and shows nothing.
package com.elvolia.launcher;

import android.content.Context;

public class AdvertisingIdHelper {

	public static class Info {

		/** No advertising id here. */
		public String getId() {
			return null;
		}
	}

	public static Info getInfo(Context context) {
		return new Info();
	}
}
