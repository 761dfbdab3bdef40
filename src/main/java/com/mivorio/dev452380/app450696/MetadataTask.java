/*
 * Works in two phases. doInBackground makes a single request for the first uri and records in
 * fields either the parsed ShoutcastInfo or an error code and text. onPostExecute then reports
 * what was recorded.
 */
package com.mivorio.dev452380.app450696;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTCAST status page (/7.html on the stream's server) and hands the
 * status to its listener. On failure the listener gets onError, then ShoutcastInfo.empty().
 */
final class MetadataTask extends TrackInfoTask<String> {
	/** The stream's server answered, but with no status in the page; the text is the stream uri. */
	static final int ERROR_NO_STATUS = -1;
	/** The server could not be reached; the text is the cause. */
	static final int ERROR_CONNECTION = -2;
	/** The server has no status page (an HTTP error); the text is the stream uri. */
	static final int ERROR_NO_STATUS_PAGE = -3;

	interface TrackLookupListener {
		void onShoutcastInfo(ShoutcastInfo info);

		default void onError(String text, int code) {
		}
	}

	/**
	 * Applied both to connecting and to each read, so a silent server fails after 15 s with
	 * ERROR_CONNECTION.
	 */
	private static final int TIMEOUT_MS = 15000;

	private final TrackLookupListener listener;
	/**
	 * Starts empty, so the listener gets a value even after a failure.
	 */
	private ShoutcastInfo info = ShoutcastInfo.empty();
	private String errorText;
	/**
	 * 0 means no failure, since every ERROR_ code is negative.
	 */
	private int errorCode;

	MetadataTask(TrackLookupListener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... uris) {
		String uri = uris[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// SHOUTCAST sends the page only to browsers; to other clients it sends the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// Any status other than 200 counts as no status page.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					fail(uri, ERROR_NO_STATUS_PAGE);
					return null;
				}
				ShoutcastInfo status = ShoutcastInfo.parse(read(connection.getInputStream()));
				if (status != null) {
					info = status;
				} else {
					fail(uri, ERROR_NO_STATUS);
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			Log.w("MetadataTask", "no status for " + uri, e);
			fail(String.valueOf(e), ERROR_CONNECTION);
		}
		return null;
	}

	private void fail(String text, int code) {
		errorText = text;
		errorCode = code;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Stops at the end of the stream, where read returns -1.
			for (int n; (n = in.read(buffer)) > 0; ) {
				page.write(buffer, 0, n);
			}
			// ISO-8859-1 maps every byte to one char, so decoding cannot fail on any input.
			return page.toString("ISO-8859-1");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		if (errorCode != 0) {
			listener.onError(errorText, errorCode);
		}
		listener.onShoutcastInfo(info);
	}
}
