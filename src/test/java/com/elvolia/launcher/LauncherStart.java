package com.elvolia.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start, not a test: starts the content server replacement, puts a few apps on the device, then starts the
 * launcher (or the activity named by -Dactivity=Name) in Robolectric as Android would, lets the server's answers arrive, prints what the screen shows and
 * writes target/screen-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LauncherStart {

	@Test
	public void start() throws Exception {
		TestServer.start();
		// a few apps on the device, the phone app among them (it goes to the dock), two of them games (a folder)
		HomeTest.install("Phone", -1);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(
				new ComponentName("com.test.phone", "com.test.phone.Main"), new IntentFilter(Intent.ACTION_DIAL));
		for (String app : new String[] { "Camera", "Browser", "Calendar", "Clock", "Maps", "Music", "Notes" }) {
			HomeTest.install(app, -1);
		}
		HomeTest.install("Chess", ApplicationInfo.CATEGORY_GAME);
		HomeTest.install("Poker", ApplicationInfo.CATEGORY_GAME);
		String name = System.getProperty("activity", "Launcher");
		Class<? extends Activity> cls = Class.forName("com.elvolia.launcher." + name).asSubclass(Activity.class);
		Activity activity = (Activity) Robolectric.buildActivity(cls).setup().get();
		final long end = System.currentTimeMillis() + 3000;
		TestServer.waitFor(() -> System.currentTimeMillis() > end);
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		System.out.println("== " + name + " shows:");
		print(root, "");
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		// the wallpaper behind the home: a dark backdrop here
		bitmap.eraseColor(Color.rgb(40, 44, 52));
		root.draw(new android.graphics.Canvas(bitmap));
		String file = "target/screen-" + name + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + file);
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		CharSequence desc = v.getContentDescription();
		System.out.println(indent + v.getClass().getSimpleName() + text + (desc != null ? " [" + desc + "]" : ""));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
