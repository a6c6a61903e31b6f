package com.elvolia.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/** Starts the content server replacement (stubs/server) on this machine for the tests, and waits on the main looper. */
public class TestServer {

	static final String BASE = "http://localhost:8086";
	private static final String KEY = "launcher.test.server";

	static boolean isUp() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(BASE + "/theme/check").openConnection();
			c.setConnectTimeout(500);
			c.setReadTimeout(2000);
			return c.getResponseCode() == 200;
		} catch (Exception e) {
			return false;
		}
	}

	/** The process is kept in the system properties, which every Robolectric sandbox shares. */
	public static synchronized void start() {
		if (isUp()) {
			return;
		}
		try {
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			final Process p = new ProcessBuilder(java, "stubs/server/ContentServer.java", "8086")
					.redirectErrorStream(true).redirectOutput(new File("target/content-server.log")).start();
			System.getProperties().put(KEY, p);
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			for (int i = 0; i < 300 && !isUp(); i++) {
				Thread.sleep(100);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (!isUp()) {
			throw new IllegalStateException("content server did not start, see target/content-server.log");
		}
	}

	public static synchronized void stop() {
		Object p = System.getProperties().remove(KEY);
		if (p instanceof Process) {
			((Process) p).destroy();
			try {
				((Process) p).waitFor();
			} catch (InterruptedException e) {
			}
		}
	}

	public static boolean waitFor(Callable<Boolean> cond) {
		try {
			for (int i = 0; i < 200; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (cond.call()) {
					return true;
				}
				Thread.sleep(50);
			}
			shadowOf(Looper.getMainLooper()).idle();
			return cond.call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
