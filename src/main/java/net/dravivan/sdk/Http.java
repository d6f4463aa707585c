/*
 * Sends one JSON request per call over HttpURLConnection and parses the reply as a JSON object;
 * get sends no body, while post and put send the given object as UTF-8. request opens the
 * connection, sets timeouts and headers, writes any body, checks the status, reads the whole reply
 * and disconnects whatever happens.
 */
package net.dravivan.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON requests to the SDK's server. The SDK token goes in a header so that the server knows the
 * user. An error status or an empty reply throws; every caller treats that as a failed call.
 */
public final class Http {

	/**
	 * Milliseconds, used for both connecting and reading, so a stalled call fails after 15 seconds
	 * at either stage.
	 */
	private static final int TIMEOUT = 15000;

	public static JSONObject get(String url) throws IOException, JSONException {
		return request("GET", url, null);
	}

	public static JSONObject post(String url, JSONObject json) throws IOException, JSONException {
		return request("POST", url, json);
	}

	public static JSONObject put(String url, JSONObject json) throws IOException, JSONException {
		return request("PUT", url, json);
	}

	private static JSONObject request(String method, String url, JSONObject json) throws IOException, JSONException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestProperty("Accept", "application/json");
			// The token is read from AppC on every request, so each call sends the current value.
			conn.setRequestProperty("X-Token", AppC.getToken());
			if (json != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(json.toString().getBytes("UTF-8"));
				out.close();
			}

			// getResponseCode sends the request and reads the status; any non-2xx code, such as
			// 404 or 304, throws before the body is read.
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new IOException(method + " " + url + ": HTTP " + status);
			}

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; ) {
				body.write(buf, 0, n);
			}
			in.close();

			// Decoded as UTF-8 and trimmed, so a reply of only whitespace counts as empty; text
			// that is not a JSON object throws JSONException.
			String text = body.toString("UTF-8").trim();
			if (text.isEmpty()) {
				throw new IOException(method + " " + url + ": empty reply");
			}
			return new JSONObject(text);
		} finally {
			conn.disconnect();
		}
	}
}
