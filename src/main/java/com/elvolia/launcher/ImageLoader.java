/*
 * Each load first calls onLoadStart, then fetches and decodes on a pool of three daemon threads,
 * using a static byte-bounded cache that every loader instance shares. The bitmap is posted back
 * to the main looper. Each load captures the instance's generation counter; if setCancelListener
 * has bumped it before delivery, the callback is skipped. A failed fetch or decode delivers null.
 */
package com.elvolia.launcher;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

/** Loads images from URLs off the main thread, keeps them in memory, calls back on the main thread. */
public class ImageLoader extends ImageLoaderBase {

	public interface ImageLoadCallback {
		void onLoadStart();
		void onImageLoaded(String url, Bitmap b);
		/** The size to decode to, or null for the image as it is. */
		ImageLoadResult getResult();
	}

	public static class ImageLoadResult {
		public int width, height;

		public ImageLoadResult(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * The cache limit is one eighth of the maximum heap, and each bitmap is charged its byte
	 * count. For example, a 256 MB heap allows 32 MB of bitmaps before the least recently used
	 * ones are evicted.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap b) {
			return b.getByteCount();
		}
	};
	private static final ExecutorService pool = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "ImageLoader");
		t.setDaemon(true);
		return t;
	});
	public void loadImage(final String url, final ImageLoadCallback cb) {
		cb.onLoadStart();
		final ImageLoadResult size = cb.getResult();
		// The target size is part of the key, so "u@200x200" and the full-size "u@" are cached as
		// separate entries.
		final String key = url + "@" + (size == null ? "" : size.width + "x" + size.height);
		// Captured on the calling thread, so a cancel issued after this call suppresses this
		// load's callback.
		final int gen = generation;
		pool.execute(() -> {
			Bitmap b = cache.get(key);
			if (b == null) {
				b = decode(HttpUtil.getBytes(url), size);
				if (b != null) cache.put(key, b);
			}
			final Bitmap result = b;
			new Handler(Looper.getMainLooper()).post(() -> {
				// A null result, from a failed fetch or decode, also reaches the callback when the
				// generation still matches.
				if (gen == generation) cb.onImageLoaded(url, result);
			});
		});
	}

	private static Bitmap decode(byte[] data, ImageLoadResult size) {
		if (data == null) return null;
		if (size == null) return BitmapFactory.decodeByteArray(data, 0, data.length);
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass only reads the dimensions into outWidth and outHeight, without allocating
		// pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, o);
		o.inJustDecodeBounds = false;
		o.inSampleSize = 1;
		// Doubles the sample size while the halved image still covers the target in both
		// dimensions. Example: a 1000x800 image with a 200x200 target. At size 1, 500 and 400
		// pass, giving 2. At size 2, 250 and 200 pass, giving 4. At size 4, 125 fails, so 4 is
		// used and 250x200 is decoded.
		while (o.outWidth / (o.inSampleSize * 2) >= size.width && o.outHeight / (o.inSampleSize * 2) >= size.height) {
			o.inSampleSize *= 2;
		}
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, o);
		// The last step scales to exactly the requested width and height, regardless of aspect
		// ratio.
		return b == null ? null : Bitmap.createScaledBitmap(b, size.width, size.height, true);
	}
}
