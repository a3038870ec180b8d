package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;

/**
 * Fetches thumbnails of imageSize pixels through an ImageCache; its work waits while paused (the
 * list is flung) and stops early once the screen has left.
 */
public class ImageFetcher {
	final int imageSize;
	Bitmap loadingImage;
	private ImageCache imageCache;
	boolean exitTasksEarly = false;
	boolean pauseWork = false;
	/**
	 * Work waits on this lock while paused.
	 */
	private final Object pauseWorkLock = new Object();

	public ImageFetcher(Context context, int imageSize) {
		this.imageSize = imageSize;
	}

	public void setLoadingImage(Bitmap bitmap) {
		loadingImage = bitmap;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		imageCache = ImageCache.getInstance(fragmentManager, cacheParams);
	}

	public void initCache() {
		// addImageCache must run first, or imageCache is null.
		imageCache.initDiskCache();
	}

	public void setPaused(boolean paused) {
		setPauseWork(paused);
	}

	public void setPauseWork(boolean pause) {
		synchronized (pauseWorkLock) {
			pauseWork = pause;
			if (!pause) {
				// Wakes all work that waited while paused.
				pauseWorkLock.notifyAll();
			}
		}
	}

	public void setExitTasksEarly(boolean exit) {
		exitTasksEarly = exit;
		// Unpausing lets waiting work go on and see exitTasksEarly instead of staying blocked.
		setPauseWork(false);
	}

	public void flushCache() {
		imageCache.flush();
	}

	public void closeCache() {
		imageCache.close();
	}
}
