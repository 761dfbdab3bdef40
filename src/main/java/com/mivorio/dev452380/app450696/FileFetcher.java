/*
 * Opens an HttpURLConnection and checks its status and content type, then copies the body into the
 * file. While copying it reports progress to the listener, which also sets the buffer size and can
 * stop the copy.
 */
package com.mivorio.dev452380.app450696;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Fetches a URL into a file with an HTTP GET. */
public class FileFetcher {
	public interface DownloadListener {
		/** Called with the bytes written so far; true stops the fetch. */
		boolean onProgress(long bytes);

		void setTotalBytes(long bytes);

		int getBufferSize();
	}

	/**
	 * Refuses an answer whose type is one of unacceptableMimeTypes. A fetch that fails or is
	 * stopped leaves no file behind.
	 */
	public static void fetch(String uri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			final int code = connection.getResponseCode();
			// Any status outside 200-299 fails, e.g. 304 / 100 is 3, so it throws.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			}
			final String type = connection.getContentType();
			// Parameters and case are dropped, so "Audio/MPEG; charset=x" gives "audio/mpeg"; a
			// missing type gives "".
			final String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
			}
			// -1 when the server sends no length.
			listener.setTotalBytes(connection.getContentLengthLong());
			final byte[] buffer = new byte[listener.getBufferSize()];
			boolean complete = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
				long written = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					written += count;
					if (listener.onProgress(written)) {
						// A stop returns normally with complete still false, so the partial file
						// is deleted.
						return;
					}
				}
				complete = true;
			} finally {
				// The streams are already closed here, because try-with-resources closes them
				// before its finally block runs.
				if (!complete) {
					to.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
