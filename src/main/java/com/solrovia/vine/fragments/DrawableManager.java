/*
 * Loads images by URL into ImageViews through one shared instance. Each call records the URL as
 * the view's latest request, uses the in-memory cache on a hit, and otherwise downloads and
 * decodes on a new thread, caches the result and posts back to the main thread. The post sets the
 * image only if the view's latest request is still that URL, so a reused view keeps its newest
 * image.
 */
package com.solrovia.vine.fragments;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images by URL on a background thread and keeps them in memory.
 */
public class DrawableManager {

	private static DrawableManager instance;

	private final Map<String, Drawable> drawableMap = Collections
			.synchronizedMap(new HashMap<String, Drawable>());
	// The last URL asked for each view, so a late download does not replace a newer image.
	private final Map<ImageView, String> requested = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Bound to the main looper so setImageDrawable runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized DrawableManager getInstance() {
		if (instance == null) {
			instance = new DrawableManager();
		}
		return instance;
	}

	public void fetchDrawableOnThread(final String urlString, final ImageView imageView) {
		if (urlString == null) {
			return;
		}
		// Recorded before the cache check, so even a cache hit cancels an older download pending
		// for this view.
		requested.put(imageView, urlString);

		Drawable cached = drawableMap.get(urlString);
		if (cached != null) {
			imageView.setImageDrawable(cached);
			return;
		}

		// One thread per uncached call; two views asking for the same URL each download it.
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = fetchDrawable(urlString);
				if (drawable == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Skipped when the view has since been given another URL.
						if (urlString.equals(requested.get(imageView))) {
							imageView.setImageDrawable(drawable);
						}
					}
				});
			}
		}.start();
	}

	// Returns null when the image can't be had.
	private Drawable fetchDrawable(String urlString) {
		HttpURLConnection connection = null;
		InputStream is = null;
		try {
			connection = (HttpURLConnection) new URL(urlString).openConnection();
			// Connect and read each give up after 15 seconds.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			is = connection.getInputStream();
			Drawable drawable = Drawable.createFromStream(is, "src");
			if (drawable != null) {
				drawableMap.put(urlString, drawable);
			}
			return drawable;
		} catch (Exception e) {
			// Any failure, including a timeout or undecodable data, yields null and leaves the
			// view unchanged.
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
