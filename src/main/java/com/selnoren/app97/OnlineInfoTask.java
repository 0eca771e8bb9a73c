package com.selnoren.app97;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast status page (/7.html) of the server of the stream URL it is executed with.
 */
final class OnlineInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

	/**
	 * On the main thread: onInfo gets the status, or ShoutcastInfo.empty() after onError when the
	 * lookup failed. onError gets the stream URL and why: -1 the server has no status page, -2 it
	 * could not be reached, -3 the page is not a Shoutcast status page.
	 */
	interface Callback {
		void onInfo(ShoutcastInfo info);

		void onError(String streamUrl, int errorType);
	}

	private final Callback callback;
	private String url;
	private int errorType;

	OnlineInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// Shoutcast servers answer with the page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorType = -1;
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					page.write(buffer, 0, n);
				}
				ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
				if (info == null) {
					errorType = -3;
				}
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorType = -2;
			return null;
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		if (info == null) {
			callback.onError(url, errorType);
			info = ShoutcastInfo.empty();
		}
		callback.onInfo(info);
	}
}
