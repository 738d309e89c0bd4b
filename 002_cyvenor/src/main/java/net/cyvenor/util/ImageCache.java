/*
 * Process-wide URL-to-Drawable map, synchronized for concurrent get and put; a later put for the
 * same URL replaces the earlier image.
 */
package net.cyvenor.util;

import android.graphics.drawable.Drawable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 取得済み画像のメモリキャッシュ（URLがキー、nullも可）
 */
public class ImageCache {

	private static Map<String, Drawable> cache = Collections.synchronizedMap(new HashMap<String, Drawable>());

	/**
	 * @return キャッシュ済みの画像、なければnull
	 */
	public static Drawable getImage(String url) {
		return cache.get(url);
	}

	public static void setImage(String url, Drawable d) {
		cache.put(url, d);
	}

}
