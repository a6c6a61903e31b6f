/*
 * Exercises the feedback, web page, boost popup and touch guide activities, each built straight
 * through Robolectric rather than from the home. TestServer supplies the replies, and
 * HomeTest.finish closes any home a test started. Feedback rows are read by building each adapter
 * view, so the checks see what the list would show.
 */
package com.elvolia.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.elvolia.launcher.iphonex.R;
import com.elvolia.launcher.widget.RoundProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {

	/**
	 * The application context, which also receives the activity starts that startedGuide reads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	private static List<String> rows(ListView l) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Each row is built fresh, with no convertView, and must hold an fb_reply_content
			// text.
			View v = l.getAdapter().getView(i, null, l);
			out.add(((TextView) v.findViewById(R.id.fb_reply_content)).getText().toString());
		}
		return out;
	}

	@After
	public void finish() {
		new HomeTest().finish();
	}

	@Test
	public void feedbackHistorySendEmptyAndNoServer() throws Exception {
		TestServer.start();
		FeedBackActivity f = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		final ListView list = (ListView) f.findViewById(R.id.fb_reply_list);
		assertTrue(TestServer.waitFor(() -> rows(list).contains("How do I change the icon size?")));
		// In the history, the reply follows its question.
		int reply = rows(list).indexOf("Open Settings > Display and pick Small, Middle or Big.");
		assertEquals(reply - 1, rows(list).indexOf("How do I change the icon size?"));
		// Row types tell them apart: 1 for a reply, 0 for a sent message.
		assertEquals(1, list.getAdapter().getItemViewType(reply));
		assertEquals(0, list.getAdapter().getItemViewType(reply - 1));
		// The history is also kept in the prefs.
		assertTrue(PrefUtils.getString(app, "feedback_content", "").contains("icon size"));

		final Button send = (Button) f.findViewById(R.id.fb_send_btn);
		EditText input = (EditText) f.findViewById(R.id.fb_send_content);
		final int before = list.getAdapter().getCount();
		// Sending empty input adds no row and leaves the button on "send".
		send.performClick();
		shadowOf(f.getMainLooper()).idle();
		assertEquals(before, list.getAdapter().getCount());
		assertEquals(app.getString(R.string.send), send.getText().toString());

		final String msg = "hello " + System.nanoTime();
		input.setText(msg);
		send.performClick();
		// The input clears at once, and the button shows "sending" until the server answers.
		assertEquals("", input.getText().toString());
		assertEquals(app.getString(R.string.sending), send.getText().toString());
		assertTrue(TestServer.waitFor(() -> rows(list).contains(msg)
				&& send.getText().toString().equals(app.getString(R.string.send))));

		// A new activity loads the sent message from the server's history.
		FeedBackActivity again = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		final ListView list2 = (ListView) again.findViewById(R.id.fb_reply_list);
		assertTrue(TestServer.waitFor(() -> rows(list2).contains(msg)));

		// With the server down, a toast reports the failure, the button reverts and no row is
		// added. finally restarts the server for the rest of the test.
		TestServer.stop();
		try {
			input.setText("offline");
			send.performClick();
			assertTrue(TestServer.waitFor(() -> app.getString(R.string.send_failed).equals(ShadowToast.getTextOfLatestToast())));
			assertEquals(app.getString(R.string.send), send.getText().toString());
			assertFalse(rows(list).contains("offline"));
		} finally {
			TestServer.start();
		}

		// the history thread hands its list to the main thread, where the adapter reads it
		CountDownLatch gate = new CountDownLatch(1);
		// The reply is held behind gate, so the activity is set up before its history arrives;
		// closing r ends this reply.
		try (AutoCloseable r = TestServer.replying("{\"data\":[{\"status\":0,\"feedback_content\":\"late\"}]}", gate)) {
			FeedBackActivity late = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
			ListView l = (ListView) late.findViewById(R.id.fb_reply_list);
			gate.countDown();
			TestServer.joinWorkers(FeedBackActivity.class);
			// Once the worker thread has ended, the adapter is still empty: the list reaches it
			// only after the main looper runs.
			assertEquals(0, l.getAdapter().getCount());
			shadowOf(late.getMainLooper()).idle();
			assertEquals(Arrays.asList("late"), rows(l));
		}
	}

	@Test
	public void webPageOpensDeviceUrlAndBackWalksHistory() {
		PrefUtils.putString(app, "PREF_GAID", "gaid-1");
		Activity w = Robolectric.buildActivity(WebActivity.class).setup().get();
		WebView web = (WebView) w.findViewById(R.id.web_view);
		ShadowWebView sw = shadowOf(web);
		String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The URL carries id 76, the device's ANDROID_ID and the saved GAID.
		assertEquals(TestServer.BASE + "/web?id=76&device=" + id + "&gaid=gaid-1", sw.getLastLoadedUrl());

		sw.setCanGoBack(true);
		// With history, back goes back once and reports the key as handled.
		assertTrue(w.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, sw.getGoBackInvocations());
		sw.setCanGoBack(false);
		w.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Without history, back calls goBack no more.
		assertEquals(1, sw.getGoBackInvocations());
	}

	@Test
	public void boostPopupShowsFreedAmountRunsRingAndCloses() {
		SettingsTest.installApp(app, "com.example.other");
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		// 100 free of 1000 means 90% in use, the memoryPercent checked below.
		mi.totalMem = 1000;
		mi.availMem = 100;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
		Activity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		s.findViewById(R.id.setting_boost).performClick();
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(PopBoostActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(90, MemoryCleaner.getInstance().memoryPercent);
		// The other installed app is the one killed as a background package.
		assertEquals("com.example.other", shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
		// adEnabled is static, so it is restored in finally for the tests after this one.
		boolean ads = HttpUtil.adEnabled;
		HttpUtil.adEnabled = true;
		try {
			Activity p = Robolectric.buildActivity(PopBoostActivity.class, i).setup().get();
			assertEquals(View.VISIBLE, p.findViewById(R.id.pop_boost_container).getVisibility());
			assertEquals(i.getStringExtra("releasedMen"), ((TextView) p.findViewById(R.id.free_memory_txt)).getText().toString());
			// With ads on, the ad layout gets one child; with them off, none.
			assertEquals(1, ((ViewGroup) p.findViewById(R.id.ad_layout)).getChildCount());
			final RoundProgressBar ring = (RoundProgressBar) p.findViewById(R.id.progressbar_round);
			// The ring is caught mid-animation, between 0 and the 90% used.
			assertTrue(TestServer.waitFor(() -> ring.getProgress() > 0 && ring.getProgress() < 90));
			p.findViewById(R.id.pop_frame_ly).performClick();
			assertTrue(p.isFinishing());
		} finally {
			HttpUtil.adEnabled = ads;
		}
		Activity p = Robolectric.buildActivity(PopBoostActivity.class, i).setup().get();
		assertEquals(0, ((ViewGroup) p.findViewById(R.id.ad_layout)).getChildCount());
		p.findViewById(R.id.pop_cancle).performClick();
		assertTrue(p.isFinishing());

		Activity none = Robolectric.buildActivity(PopBoostActivity.class).setup().get();
		// Without the launch intent there is nothing to show, and the container is gone.
		assertEquals(View.GONE, none.findViewById(R.id.pop_boost_container).getVisibility());
	}

	@Test
	public void touchGuideShowsOnceAfterFirstBoost() {
		HomeTest.start();
		new HomeTest().finish();
		// A home started and closed before any boost starts no guide.
		assertNull(startedGuide());
		// Running the popup through its whole lifecycle sets SHOW_GUIDE_TOUCH to 1.
		Robolectric.buildActivity(PopBoostActivity.class).setup().pause().stop().destroy();
		assertEquals(1, PrefUtils.getInt(app, "SHOW_GUIDE_TOUCH", 0));

		Activity l = HomeTest.start();
		shadowOf(l.getMainLooper()).idle();
		// The next home starts the guide; the one after that does not, so it shows only once.
		Intent guide = startedGuide();
		assertEquals(GuideTouchActivity.class.getName(), guide.getComponent().getClassName());
		Activity l2 = HomeTest.start();
		shadowOf(l2.getMainLooper()).idle();
		assertNull(startedGuide());

		Activity g = Robolectric.buildActivity(GuideTouchActivity.class, guide).setup().get();
		// Tapping the guide's frame finishes it.
		g.findViewById(R.id.guide_touch_frame).performClick();
		assertTrue(g.isFinishing());
	}

	/** The guide among the activities started so far (they all go through the application). */
	private Intent startedGuide() {
		Intent i;
		// Skips any other activity starts until it finds the guide.
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && GuideTouchActivity.class.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}
}
