/*
 * Dialog that shows one caller-built view as its whole content, styled by the given theme
 * resource.
 */
package com.elvolia.launcher.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class CustomDialog extends Dialog {

	public CustomDialog(Context context, View view, int style) {
		super(context, style);
		setContentView(view);
	}
}
