/*
 * Drives AudioCacheService through its start commands and checks downloads, cancels, deletes and
 * index save and load by the local broadcasts it sends. A loopback HTTP server answers with fixed
 * responses, and a receiver records matching broadcasts in a list. The await helper polls until a
 * condition holds; on each pass it hands any service the code started to one Robolectric-built
 * instance per class and idles the main looper. startId is shared across all services, so each
 * start gets a fresh id. tearDown releases the slow handler before stopping the server, so no
 * handler thread stays blocked.
 */
package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The track cache's jobs, against an HTTP server on this machine's loopback. Started services run
 * as the system would run them: one instance per class, each start handed to onStartCommand.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackCacheTest {
	/**
	 * Package prefix from which every action and extra name used here is built.
	 */
	private static final String P = "com.mivorio.dev452380.app450696.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Services built so far, keyed by class name, so that later starts of the same class reach the
	 * same instance.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * 300 KB filled from Random(5) in setUp, so every run serves the same bytes and a downloaded
	 * file can be compared byte for byte.
	 */
	private final byte[] track = new byte[300 * 1024];
	/**
	 * Counted down once /slow.mp3 has flushed its first 64 KB, which shows that a download is
	 * mid-transfer.
	 */
	private final CountDownLatch slowSent = new CountDownLatch(1);
	/**
	 * Holds /slow.mp3 after its first part until a test or tearDown releases it; the handler waits
	 * at most 20 s.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	/**
	 * Accept header of the latest /track.mp3 request. It is volatile because a server thread
	 * writes it and the test thread reads it.
	 */
	private volatile String acceptHeader;
	private HttpServer server;
	private String base;
	private AudioCacheService cache;
	private int startId;

	@Before
	public void setUp() throws IOException {
		new Random(5).nextBytes(track);
		// Port 0 lets the system pick a free port; base is then built from the address the server
		// actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/track.mp3", exchange -> {
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			send(exchange, 200, "audio/mpeg", track);
		});
		// Status 200 but with an HTML type, which the refusal test expects to end in ERROR just
		// like the 404.
		server.createContext("/page.mp3", exchange -> send(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
		server.createContext("/missing.mp3", exchange -> send(exchange, 404, "text/plain", "gone".getBytes()));
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Announces four track lengths. It sends 64 KB, waits for release, then sends the rest
			// of the track and three more copies: 4 × 307200 = 1228800 bytes, matching the
			// announced length.
			exchange.sendResponseHeaders(200, 4 * track.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(track, 0, 64 * 1024);
				out.flush();
				slowSent.countDown();
				slowRelease.await(20, TimeUnit.SECONDS);
				out.write(track, 64 * 1024, track.length - 64 * 1024);
				for (int i = 1; i < 4; i++) {
					out.write(track);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		// A pool lets the slow handler block on its latch without holding up requests for other
		// paths, which the default executor would run on the same dispatcher thread.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		// Collects every action the tests wait for; the receiver below keeps only intents whose
		// FROM_URI is absent or points at this test's server.
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "DOWNLOADING", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction(P + "AudioCache.broadcast." + action);
		}
		filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
		filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// the broadcast manager outlives a test: a download that an earlier test left running ends here too
				String from = intent.getStringExtra(P + "extra.FROM_URI");
				if (from == null || from.startsWith(base)) {
					broadcasts.add(intent);
				}
			}
		}, filter);
		cache = startCache();
	}

	@After
	public void tearDown() {
		// Released before stopping, so a slow handler still waiting returns at once instead of
		// after its 20 s timeout.
		slowRelease.countDown();
		server.stop(0);
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Creates the service without starting it. Commands go straight to its onStartCommand, and
	 * registering it lets await send later starts of this class to the same instance.
	 */
	private AudioCacheService startCache() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.put(AudioCacheService.class.getName(), controller);
		return controller.get();
	}

	private void command(String action, String extra, String value) {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		intent.putExtra(P + "extra." + extra, value);
		// Delivered directly rather than through startService, so the command is not queued for
		// await.
		cache.onStartCommand(intent, 0, ++startId);
	}

	/** Runs the started services and the main thread until done holds. */
	private void await(BooleanSupplier done) throws Exception {
		// Fails after 20 s of wall time. Each pass drains queued service starts, idles the main
		// looper so posted work and local broadcasts run, then sleeps 5 ms to give server and
		// worker threads time.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				String name = started.getComponent().getClassName();
				// The first start of a class builds and creates it with that intent; later starts
				// reuse the same instance.
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create());
				}
				services.get(name).get().onStartCommand(started, 0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	private Intent awaitBroadcast(String action) throws Exception {
		await(() -> last(action) != null);
		return last(action);
	}

	/**
	 * Returns the latest recorded broadcast with this action, or null; later matches overwrite
	 * earlier ones.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(P + action)) {
				found = intent;
			}
		}
		return found;
	}

	private String download(String uri) throws Exception {
		command("DOWNLOAD", "FROM_URI", uri);
		return awaitBroadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
	}

	@Test
	public void downloadStoresTheTrackInTheCacheAndAutoplays() throws Exception {
		String uri = base + "/track.mp3";
		Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
		intent.putExtra(P + "extra.FROM_URI", uri);
		intent.putExtra(P + "extra.AUTOPLAY", true);
		// An immutable PendingIntent for a test.AUTOPLAY broadcast, which is checked below as the
		// sign that autoplay fired.
		intent.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
		cache.onStartCommand(intent, 0, ++startId);
		String path = awaitBroadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

		assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
		assertEquals("audio/*", acceptHeader);
		assertTrue(cache.isCached(uri));
		CacheItem item = cache.getCacheItem(uri);
		assertTrue(item.pinned);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(path, cache.getCachePath(item.fileName));
		assertEquals(new File(cache.getCacheDirectory()), new File(path).getParentFile());
		// get(0) expects the autoplay broadcast to be the first intent broadcast through the app
		// context.
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// asked again, the cached file answers without a fetch
		command("DOWNLOAD", "FROM_URI", uri);
		assertEquals(path, awaitBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void refusedOrFailedAnswersEndInErrorWithoutFile() throws Exception {
		// One path answers 200 with a non-audio type and the other 404; both must end in ERROR,
		// with no file and an unpinned item. broadcasts is cleared each round, so last finds only
		// this round's ERROR.
		for (String name : new String[] {"/page.mp3", "/missing.mp3"}) {
			broadcasts.clear();
			String uri = base + name;
			command("DOWNLOAD", "FROM_URI", uri);
			Intent error = awaitBroadcast("AudioCache.broadcast.ERROR");
			assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
			assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE"), error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(name));
			assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
			assertFalse(new File(cache.getPath(uri)).exists());
			assertFalse(cache.getCacheItem(uri).pinned);
		}
	}

	@Test
	public void cancelStopsTheDownloadAndDropsThePart() throws Exception {
		String uri = base + "/slow.mp3";
		command("DOWNLOAD", "FROM_URI", uri);
		// Waits until 64 KB have been sent and the item shows DOWNLOADING, so the cancel hits a
		// transfer in progress.
		await(() -> slowSent.getCount() == 0 && cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
		cache.cancelDownload(uri);
		await(() -> last("FileDownloader.broadcast.CANCELLED") != null);
		slowRelease.countDown();
		// the worker reports the stop once more when its fetch returns; nothing may follow it
		await(() -> broadcasts.stream().filter(i -> i.getAction().equals(P + "FileDownloader.broadcast.CANCELLED")).count() == 2);
		// Keeps polling for another 300 ms, so that a late DOWNLOADED or ERROR would be recorded
		// before the checks below.
		long settle = System.currentTimeMillis() + 300;
		await(() -> System.currentTimeMillis() > settle);

		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
		assertEquals(null, last("AudioCache.broadcast.DOWNLOADED"));
		assertEquals(null, last("AudioCache.broadcast.ERROR"));
		assertFalse(new File(cache.getPath(uri)).exists());
	}

	@Test
	public void cancelWithoutExtrasStopsWhateverIsRunning() throws Exception {
		String uri = base + "/slow.mp3";
		command("DOWNLOAD", "FROM_URI", uri);
		await(() -> slowSent.getCount() == 0 && cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
		// Sent through startService, so await delivers it to the FileDownloader instance it keeps;
		// the intent names no URI.
		app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
		await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String uri = base + "/track.mp3";
		String path = download(uri);
		command("DELETE", "FROM_URI", uri);
		assertEquals(path, awaitBroadcast("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.getCacheItem(uri).pinned);
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
	}

	@Test
	public void downloadForAnotherIndexIsRecordedInThatIndex() throws Exception {
		String uri = base + "/slow.mp3";
		cache.selectCache("First_cache.dat");
		command("DOWNLOAD", "FROM_URI", uri);
		await(() -> slowSent.getCount() == 0 && cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
		// The download started under First_cache.dat; switching must send SAVED before the slow
		// answer is released. The finished file still reaches 4 × 307200 bytes but is not listed
		// in Second_cache.dat.
		cache.selectCache("Second_cache.dat");
		awaitBroadcast("AudioCache.broadcast.SAVED");
		slowRelease.countDown();
		String path = awaitBroadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		assertEquals(4 * track.length, new File(path).length());
		assertFalse(cache.isCached(uri));

		// With First_cache.dat's map set to null, selecting it again must show the finished
		// download, pinned and DOWNLOADED. await polls because that may not be immediate.
		AudioCacheService.putCacheMap("First_cache.dat", null);
		cache.selectCache("First_cache.dat");
		await(() -> cache.isCached(uri));
		CacheItem item = cache.getCacheItem(uri);
		assertTrue(item.pinned);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(path, cache.getCachePath(item.fileName));
	}

	@Test
	public void failedDownloadForAnotherIndexEndsTheDownloadNotification() throws Exception {
		String uri = base + "/missing.mp3";
		cache.selectCache("First_cache.dat");
		command("DOWNLOAD", "FROM_URI", uri);
		cache.selectCache("Second_cache.dat");
		// Passes once the service leaves the foreground, even though the failure came while
		// another index was active.
		await(() -> shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void indexSurvivesSaveThenLoad() throws Exception {
		String index = "Test_cache.dat";
		String uri = base + "/track.mp3";
		cache.selectCache(index);
		String path = download(uri);
		// An empty FILENAME still saves, and SAVED must name the index selected above.
		command("SAVE_CACHE", "FILENAME", "");
		assertEquals(index, awaitBroadcast("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

		// a new process: no index in memory, a new service
		services.remove(AudioCacheService.class.getName()).destroy();
		AudioCacheService.putCacheMap(index, null);
		// The new instance must not know the URI until LOAD_CACHE has read the saved index back
		// and the index is selected again.
		cache = startCache();
		assertFalse(cache.isCached(uri));
		command("LOAD_CACHE", "FILENAME", index);
		awaitBroadcast("AudioCacheLoader.broadcast.LOADED");
		cache.selectCache(index);

		assertTrue(cache.isCached(uri));
		CacheItem item = cache.getCacheItem(uri);
		assertTrue(item.pinned);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(path, cache.getCachePath(item.fileName));
	}
}
