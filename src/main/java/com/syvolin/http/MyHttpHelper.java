/*
 * Every public method ends up in request, where a null body means GET and any non-null body, even
 * an empty one, means POST. Non-ASCII text is percent-encoded before connecting, and the
 * connection is always disconnected afterwards.
 */
package com.syvolin.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Blocking HTTP calls for the managers and shop screens; callers run them off the UI thread.
 * sendGet appends the query to the URL as it is (the URLs end in "?"), sendPost sends a form
 * body. The reply body comes back as a UTF-8 String, and any failure gives the literal "" (never
 * null), which the callers test for.
 */
public class MyHttpHelper {

	public static String sendGet(String url) {
		return request(url, null);
	}

	public static String sendGet(String url, String query) {
		// query is appended with no separator. For example, a URL ending in "?" plus "a=1" gives
		// "...?a=1".
		return request(url + query, null);
	}

	public static String sendPost(String url, String formBody) {
		// A null form body becomes "", so the request still goes out as a POST.
		return request(url, formBody == null ? "" : formBody);
	}

	private static String request(String url, String formBody) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(toAscii(url)).openConnection();
			// A connect wait over 10 s or a read wait over 30 s throws, and the catch turns that
			// into "".
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (formBody != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(formBody.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200, even another 2xx such as 204, gives "" and logs the code.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				L.l("HTTP " + conn.getResponseCode() + " " + url);
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The loop runs until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the server declares.
			return body.toString("UTF-8");
		} catch (Exception e) {
			L.l(e.toString() + " " + url);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Percent-encodes non-ASCII text (a Chinese user name in a query); the URL is kept if it can't be parsed. */
	private static String toAscii(String url) {
		try {
			// URI accepts Chinese characters and encodes them here. Characters it rejects, such as
			// a space, make it throw, and then the raw URL is used.
			return new URI(url).toASCIIString();
		} catch (Exception e) {
			return url;
		}
	}
}
