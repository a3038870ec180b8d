/*
 * Holds a memory LRU of bitmaps, weighed in kilobytes, and a disk LRU under the app's cache
 * folder. getInstance finds or adds a retained fragment by TAG and keeps the single ImageCache in
 * it, so a screen rebuilt after a restart gets the same memory cache back. The disk cache is
 * opened separately by initDiskCache, and flush and close act on it only while it is open. close
 * also drops it, so a later initDiskCache reopens it. The three disk methods are synchronized on
 * the cache.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.bumptech.glide.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

/**
 * The thumbnails' memory cache and disk cache. One instance per screen is kept in a retained
 * fragment, so it outlives the screen's restarts.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";

	private final ImageCacheParams params;
	final LruCache<String, Bitmap> memoryCache;
	private DiskLruCache diskCache;

	private ImageCache(ImageCacheParams params) {
		this.params = params;
		memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Weighs in KB to match memCacheSize: a 100x100 ARGB_8888 bitmap has 400 row
				// bytes, and 400*100/1024 = 39.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
		RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
		if (fragment == null) {
			fragment = new RetainFragment();
			fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
		}
		// A fragment kept across a restart already holds its cache, so params only take effect the
		// first time.
		if (fragment.cache == null) {
			fragment.cache = new ImageCache(params);
		}
		return fragment.cache;
	}

	public synchronized void initDiskCache() {
		if (diskCache == null || diskCache.isClosed()) {
			try {
				params.diskCacheDir.mkdirs();
				// App version 1 with one value per entry; the size limit is in bytes, 10 MB by
				// default.
				diskCache = DiskLruCache.open(params.diskCacheDir, 1, 1, params.diskCacheSize);
			} catch (IOException e) {
				Log.e(TAG, "initDiskCache", e);
			}
		}
	}

	public synchronized void flush() {
		try {
			if (diskCache != null && !diskCache.isClosed()) {
				diskCache.flush();
			}
		} catch (IOException e) {
			Log.e(TAG, "flush", e);
		}
	}

	public synchronized void close() {
		try {
			if (diskCache != null && !diskCache.isClosed()) {
				diskCache.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "close", e);
		}
		diskCache = null;
	}

	public static class ImageCacheParams {
		/** In kilobytes. */
		public int memCacheSize = 5 * 1024;
		public long diskCacheSize = 10 * 1024 * 1024;
		public File diskCacheDir;

		public ImageCacheParams(Context context, String dir) {
			diskCacheDir = new File(context.getCacheDir(), dir);
		}
	}

	public static final class RetainFragment extends Fragment {
		ImageCache cache;

		public RetainFragment() {
			setRetainInstance(true);
		}
	}
}
