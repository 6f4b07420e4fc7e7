package com.selnenia.documenthub.utils;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Bitmaps loaded by the image tasks, keyed by their URL, shared by every screen until cleared.
 */
public class ImageCache {
	private static final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static synchronized Bitmap getImage(String key) {
		return cache.get(key);
	}

	public static synchronized void setImage(String key, Bitmap image) {
		cache.put(key, image);
	}

	public static synchronized void clearCache() {
		cache.clear();
	}
}
