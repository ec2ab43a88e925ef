package com.renrolin.huitailangstory.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class WebUtils {
	public static final int TIMEOUT = 30000;

	private static HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	/**
	 * Copies the body of a 200 answer to out; false for any other status.
	 */
	private static boolean copy(String url, OutputStream out) throws IOException {
		HttpURLConnection conn = open(url, "GET");
		if (conn.getResponseCode() != 200) {
			return false;
		}
		InputStream in = conn.getInputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return true;
	}

	/**
	 * The body, or null when the URL does not answer 200.
	 */
	public static byte[] Download(String url) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			return copy(url, out) ? out.toByteArray() : null;
		} catch (IOException e) {
			Utility.printStackTrace(e);
			return null;
		}
	}

	/**
	 * Saves the body as saveAs; true on success.
	 */
	public static boolean Download(String url, String saveAs) {
		boolean saved = false;
		try {
			FileOutputStream out = new FileOutputStream(saveAs);
			try {
				saved = copy(url, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Utility.printStackTrace(e);
		}
		// A failed download leaves no file behind, so it is not taken for a cached copy.
		if (!saved) {
			new File(saveAs).delete();
		}
		return saved;
	}

	/**
	 * The Content-Length of a HEAD request, below 0 when it fails.
	 */
	public static long requestContentLength(String url) {
		try {
			HttpURLConnection conn = open(url, "HEAD");
			return conn.getResponseCode() == 200 ? conn.getContentLengthLong() : -1;
		} catch (IOException e) {
			Utility.printStackTrace(e);
			return -1;
		}
	}

	/**
	 * The headers of a HEAD request, null when the URL does not answer.
	 */
	public static Map<String, List<String>> requestHeaders(String url) {
		try {
			HttpURLConnection conn = open(url, "HEAD");
			conn.getResponseCode();
			return conn.getHeaderFields();
		} catch (IOException e) {
			Utility.printStackTrace(e);
			return null;
		}
	}
}
