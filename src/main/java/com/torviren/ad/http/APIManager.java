/*
 * Performs blocking HTTP GET requests with 15-second connect and read timeouts. fetchFromUrl reads
 * the whole body and returns it as text, passing IOExceptions to the caller. The fire-and-forget
 * variant reads the body to its end, discards it and swallows every failure.
 */
package com.torviren.ad.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class APIManager {

	private static final int TIMEOUT = 15000;

	public static String fetchFromUrl(String url) throws IOException {
		HttpURLConnection connection = open(url);
		try {
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				// Decoded as UTF-8 whatever charset the response declares.
				return new String(out.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		} finally {
			// The outer finally disconnects even when reading or closing the stream throws.
			connection.disconnect();
		}
	}

	public static void fetchFromUrlFireNForget(String url) {
		HttpURLConnection connection = null;
		try {
			connection = open(url);
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[4096];
				// Reading to the end completes the request; the bytes are dropped.
				while (in.read(buffer) != -1) {
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("GET");
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}

}
