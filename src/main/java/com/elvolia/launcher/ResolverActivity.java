package com.elvolia.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Opens the system's chooser of home apps, then closes. */
public class ResolverActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		startActivity(Intent.createChooser(home, null));
		finish();
	}
}
