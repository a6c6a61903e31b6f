package com.elvolia.launcher.widget;

import java.util.ArrayList;

/** Lets the launcher refresh the promoted-app tiles that the WorkSpace shows. */
public class WidgetRefresher {
	static final ArrayList<MarketWidget> widgets = new ArrayList<MarketWidget>();

	public static void refresh() {
		for (MarketWidget w : widgets) {
			w.checkUpdate(w.hostContext);
		}
	}
}
