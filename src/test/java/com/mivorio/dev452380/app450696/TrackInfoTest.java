/*
 * Tests the track-info tasks. MetadataTask reads a stream server's status page and reports a
 * ShoutcastInfo, and the asset and file tasks read tags through MediaMetadataRetriever. Each task
 * is run to completion with finish. Listener calls are recorded in order in calls, so the tests
 * check both what was reported and the order of error and info callbacks.
 */
package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	private final List<String> calls = new ArrayList<>();
	private ShoutcastInfo info;
	private TrackDetails details;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Status and body that the /7.html handler answers with. They are volatile because the server
	 * thread reads them while the test thread changes them between lookups.
	 */
	private volatile int code;
	private volatile String page;

	private void serve(int code, String page) {
		this.code = code;
		this.page = page;
	}

	/**
	 * get waits up to 20 s for doInBackground on its worker thread; idling the main looper then
	 * runs onPostExecute, and with it the listener, before the checks.
	 */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clears calls and keeps the latest ShoutcastInfo in info; an error callback is recorded as
	 * its code, a space and its text.
	 */
	private void lookUp(String stream) throws Exception {
		calls.clear();
		finish(new MetadataTask(new MetadataTask.TrackLookupListener() {
			@Override
			public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
				calls.add("info");
				info = shoutcastInfo;
			}

			@Override
			public void onError(String text, int code) {
				calls.add(code + " " + text);
			}
		}).execute(stream));
	}

	@Test
	public void metadataTaskReadsTheStatusPageAndReportsOneWithoutStatus() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The handler only serves /7.html, so a successful lookup from this /stream URL shows the
		// task asks for that page on the stream's host and port.
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		// Six numbers in the order the info fields are checked, then the title; the title keeps
		// its own comma, so only the first six commas split.
		serve(200, "<html><head></head><body>3,1,5,32,2,128,Song, with a comma</body></html>");
		lookUp(stream);
		assertEquals(List.of("info"), calls);
		assertEquals(List.of(3, 1, 5, 32, 2, 128), List.of(info.currentListeners, info.online, info.peakListeners,
				info.maxListeners, info.uniqueListeners, info.bitrate));
		assertEquals("Song, with a comma", info.getSongTitle());

		serve(404, "not found");
		lookUp(stream);
		// A 404 gives error code -3 with the stream URL, followed by an info call with the shared
		// empty ShoutcastInfo.
		assertEquals(List.of("-3 " + stream, "info"), calls);
		assertSame(ShoutcastInfo.empty(), info);

		serve(200, "<html><body>Icecast status</body></html>");
		lookUp(stream);
		// A 200 page with no comma status line gives code -1, again followed by the empty info.
		assertEquals(List.of("-1 " + stream, "info"), calls);
		assertSame(ShoutcastInfo.empty(), info);
	}

	private final TrackDetailsListener detailsListener = trackDetails -> {
		calls.add("details");
		details = trackDetails;
	};

	@Test
	public void tagTasksReadAnAssetAndAnswerAlsoWhenAFileCantBeRead() throws Exception {
		// Robolectric keys a file-descriptor source by this transform, so the asset's key is
		// "asset@" plus its start offset, the same key the tags are registered under.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio58835/playlist_1/sine_440.wav");
		DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
		finish(new AssetInfoTask(detailsListener).execute(asset));
		assertEquals(List.of("details"), calls);
		assertEquals(List.of("Title", "Artist", "Album", "2021"), List.of(details.title, details.artist, details.album, details.year));

		calls.clear();
		// The retriever throws for this path; the file task must still call back once, with null
		// details.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/missing.ogg"), new IllegalArgumentException());
		finish(new FileInfoTask(detailsListener).execute("/missing.ogg"));
		assertEquals(List.of("details"), calls);
		assertNull(details);
	}
}
