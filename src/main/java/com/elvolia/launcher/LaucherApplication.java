/*
 * Holds the single instance, set in onCreate, so getInstance returns null before that. Keeps ready
 * and needReset flags, and initializes ApiUrls, StorageUtils and AppConfig in that order.
 */
package com.elvolia.launcher;

import android.app.Application;

public class LaucherApplication extends  Application{

	static LaucherApplication instance;
	public static LaucherApplication getInstance() {
		return instance;
	}
	boolean ready;
	public void setReady(Boolean ready) {
		this.ready = ready;
	}
	
	public boolean getReady(){
		return ready;
	}

	boolean needReset;
	public void setNeedReset(boolean needReset) {
		this.needReset = needReset;
	}

	public boolean isNeedReset() {
		return needReset;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ApiUrls.init(this);
		StorageUtils.init();
		AppConfig.init(getApplicationContext());

	}
	
}
