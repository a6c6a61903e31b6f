package com.elvolia.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.robolectric.util.ReflectionHelpers;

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

	/** Points the app at a server on this machine that answers every request with body, until closed. */
	static AutoCloseable replying(String body) throws Exception {
		return replying(body, new CountDownLatch(0));
	}

	/** The same, each answer held back until gate opens. */
	static AutoCloseable replying(String body, CountDownLatch gate) throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		s.createContext("/", x -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		s.start();
		ReflectionHelpers.setStaticField(ApiUrls.class, "base", "http://localhost:" + s.getAddress().getPort());
		return () -> {
			ReflectionHelpers.setStaticField(ApiUrls.class, "base", BASE);
			s.stop(0);
		};
	}

	/** Waits for the threads that run code of cls, the worker threads it started, to end. */
	static void joinWorkers(Class<?> cls) throws InterruptedException {
		Thread.sleep(100);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (t != Thread.currentThread() && e.getClassName().startsWith(cls.getName())) {
					t.join(10000);
					break;
				}
			}
		}
	}
}
