/*
 * Performs blocking HTTP GET, form POST and file download over HttpURLConnection, with a 10 second
 * connect timeout and a 20 second read timeout. Every request goes through open and then read,
 * which disconnects afterwards. Any failure, a non-200 status included, comes back as null or 0
 * instead of an exception, so callers must check the result and run these calls off the main
 * thread.
 */
package com.elvolia.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HttpUtil {

	/**
	 * Starts false; AdConfigHolder.AdConfig.isAdEnabled reports this value.
	 */
	public static boolean adEnabled = false;

	public static void init() {
		// Nothing to set up: each request opens its own connection.
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(20000);
		return c;
	}

	private static byte[] read(HttpURLConnection c) throws Exception {
		try {
			// Any status other than 200 yields null, and the finally block still disconnects.
			if (c.getResponseCode() != 200) return null;
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} finally {
			c.disconnect();
		}
	}

	/** The body's bytes, or null on error / non-200. */
	static byte[] getBytes(String url) {
		try {
			return read(open(url));
		} catch (Exception e) {
			return null;
		}
	}

	public static String get(String url) {
		byte[] body = getBytes(url);
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}

	public static String post(String url, String[] keys, String[] values) {
		try {
			StringBuilder form = new StringBuilder();
			// Keys and values pair up by index, and a null value is sent as an empty string. If
			// values is shorter than keys, the resulting index error is caught and the method
			// returns null.
			for (int i = 0; i < keys.length; i++) {
				if (i > 0) form.append('&');
				form.append(URLEncoder.encode(keys[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(values[i] == null ? "" : values[i], "UTF-8"));
			}
			HttpURLConnection c = open(url);
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// read checks for status 200, collects the body and disconnects.
			byte[] body = read(c);
			return body == null ? null : new String(body, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	public static int download(String url, String path) {
		byte[] body = getBytes(url);
		// 0 signals failure, so an empty body also returns 0 even though an empty file was
		// written. An existing file at path is overwritten.
		if (body == null) return 0;
		try {
			FileOutputStream out = new FileOutputStream(new File(path));
			out.write(body);
			out.close();
			return body.length;
		} catch (Exception e) {
			return 0;
		}
	}
}
