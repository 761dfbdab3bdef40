package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

/** The playlist screen Audio58836 (asset tracks only), opened as the dashboard opens it, with its services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio58836Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceHost services;
	private AudioService player;

	@Before
	public void setUp() {
		services = new ServiceHost(app);
		player = services.get(AudioService.class);
	}

	private ActivityController<Audio58836> open(Intent intent) {
		ActivityController<Audio58836> screen = Robolectric.buildActivity(Audio58836.class, intent).setup();
		services.idle();
		return screen;
	}

	private Audio58836 open() {
		return open(new Intent(app, Audio58836.class)).get();
	}

	private static RecyclerView list(Activity screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private static View row(Activity screen, int position) {
		return list(screen).findViewHolderForAdapterPosition(position).itemView;
	}

	private static AudioItem item(Activity screen, int position) {
		return (AudioItem) ((PlaylistAdapter) list(screen).getAdapter()).getItem(position);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static Menu menu(Activity screen) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	/** Long-presses the row and picks the entry with the given title from its context menu. */
	private void pick(Activity screen, int position, int title) {
		assertTrue(row(screen, position).performLongClick());
		ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (((MenuItem) entries.getItemAtPosition(i)).getTitle().toString().equals(app.getString(title))) {
				entries.performItemClick(entries.getChildAt(i), i, i);
				services.idle();
				return;
			}
		}
		throw new AssertionError("no entry " + app.getString(title));
	}

	@Test
	public void listShowsThePlaylistAndATapPlaysItsTrack() {
		Audio58836 screen = open();
		assertEquals(3, list(screen).getAdapter().getItemCount());
		assertEquals("Square E", ((TextView) row(screen, 1).findViewById(R.id.row_title)).getText().toString());
		assertEquals("A 392 Hz square wave, one second.",
				((TextView) row(screen, 2).findViewById(R.id.row_description)).getText().toString());
		assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
		// asset tracks only: the list is built at once, so there is nothing to refresh
		assertNull(menu(screen).findItem(R.id.refresh));

		row(screen, 1).performClick();
		services.idle();
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		assertEquals("Square E", player.getCurrentItem().title);
		assertEquals(player.getNowPlayingText(), text(screen, R.id.track_title));
		assertEquals("0:10", text(screen, R.id.time_total));
		assertTrue(shown(screen, R.id.pause));
		assertFalse(shown(screen, R.id.play));
		assertTrue(row(screen, 1).isActivated());
		assertFalse(row(screen, 0).isActivated());
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() {
		open(new Intent(app, Audio58836.class).putExtra("AutoPlayTrack", 2));
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		assertEquals("Square G", player.getCurrentItem().title);
	}

	@Test
	public void controlsPlayPauseSkipSeekAndStopWithTitleAndTimes() {
		Audio58836 screen = open();
		row(screen, 0).performClick();
		services.idleFor(Duration.ofMillis(2100));
		assertEquals("0:02", text(screen, R.id.time_current));

		screen.findViewById(R.id.pause).performClick();
		services.idle();
		assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
		assertTrue(shown(screen, R.id.play));
		// the current time blinks while paused
		boolean seen = shown(screen, R.id.time_current);
		services.idleFor(Duration.ofMillis(600));
		assertEquals(!seen, shown(screen, R.id.time_current));
		services.idleFor(Duration.ofMillis(600));
		assertEquals(seen, shown(screen, R.id.time_current));

		screen.findViewById(R.id.play).performClick();
		services.idle();
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		assertTrue(shown(screen, R.id.time_current));

		screen.findViewById(R.id.next).performClick();
		services.idle();
		assertEquals("Square E", player.getCurrentItem().title);
		screen.findViewById(R.id.prev).performClick();
		services.idle();
		assertEquals("Square C", player.getCurrentItem().title);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		services.idle();
		assertEquals(7000, player.getCurrentPosition());
		assertEquals("0:07", text(screen, R.id.time_current));

		shadowOf(screen).clickMenuItem(R.id.stop);
		services.idle();
		assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
		assertTrue(shown(screen, R.id.play));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossRestarts() {
		ActivityController<Audio58836> first = open(new Intent(app, Audio58836.class));
		Audio58836 screen = first.get();
		row(screen, 0).performClick();
		services.idle();
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		menu(screen).performIdentifierAction(R.id.repeat_mode_all, 0);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		first.pause().stop().destroy();
		services.idle();

		Audio58836 again = open();
		again.invalidateOptionsMenu();
		services.idle();
		assertTrue(menu(again).findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu(again).findItem(R.id.repeat_mode_all).isChecked());
		menu(again).performIdentifierAction(R.id.shuffle_mode_off, 0);
		again.invalidateOptionsMenu();
		services.idle();
		assertTrue(menu(again).findItem(R.id.shuffle_mode_off).isChecked());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		Audio58836 screen = open();
		row(screen, 0).performClick();
		services.idle();
		menu(screen).performIdentifierAction(R.id.share, 0);
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(app.getString(R.string.listening_to, player.getNowPlayingText()), send.getStringExtra(Intent.EXTRA_TEXT));

		pick(screen, 2, R.string.audio_context_menu_share);
		send = shadowOf(app).getNextStartedActivity();
		assertEquals("Listening to Square G", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Asks the row for its track info on a new screen (Robolectric prepares a managed dialog only
	 * when it creates it), the row's track made the given type at the given uri, and waits for the
	 * info dialog: the lookups run on AsyncTask threads.
	 */
	private Dialog trackInfo(int position, AudioItem.TrackType type, String uri) throws InterruptedException {
		Audio58836 screen = open();
		if (uri != null) {
			item(screen, position).type = type;
			item(screen, position).uri = uri;
		}
		pick(screen, position, R.string.audio_context_menu_track_info);
		for (int i = 0; i < 500; i++) {
			services.idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				return dialog;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no track info");
	}

	private static String text(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void trackInfoForAnAssetAFileAndALiveStream() throws Exception {
		Dialog info = trackInfo(0, null, null);
		assertEquals("Square C", text(info, R.id.title_text));
		assertEquals("A 262 Hz square wave, one second.", text(info, R.id.description_text));
		assertEquals(null, text(info, R.id.shoutcast_text));

		// a file's tags stand in for the row's own fields
		File file = new File(app.getFilesDir(), "tagged.wav");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tune");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Record");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		info = trackInfo(1, AudioItem.TrackType.REMOTE, file.getPath());
		assertEquals("Tagged Tune", text(info, R.id.title_text));
		assertEquals("The Band", text(info, R.id.artist_text));
		assertEquals("The Record", text(info, R.id.album_text));
		assertEquals("2001", text(info, R.id.year_text));
		assertEquals("A 330 Hz square wave, one second.", text(info, R.id.description_text));

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>3,1,5,32,4,128,Evening Song</body></html>".getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort();
		try {
			info = trackInfo(2, AudioItem.TrackType.LIVE_STREAM, base + "/stream");
			String ls = System.lineSeparator();
			assertEquals("Square G" + ls + ls + "Evening Song", text(info, R.id.title_text));
			assertEquals("Stream is online" + ls + "Listeners: 3 (4 unique)" + ls + "Peak listeners: 5" + ls
					+ "Most listeners: 32" + ls + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
			assertEquals(null, text(info, R.id.artist_text));

			// a stream whose server has no status page tells why, then still gets its info, without the status
			server.removeContext("/7.html");
			info = trackInfo(2, AudioItem.TrackType.LIVE_STREAM, base + "/stream");
			assertEquals("Square G", text(info, R.id.title_text));
			assertEquals(null, text(info, R.id.shoutcast_text));
			assertEquals(app.getString(R.string.error_could_not_get_stream_info, base + "/stream"),
					ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void setAsSoundAsksForPermissionsThenSetsIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		Audio58836 screen = open();
		pick(screen, 0, R.string.audio_context_menu_notification_sound);

		// first the system settings screen, for WRITE_SETTINGS
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).performClick();
		services.idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

		// then storage
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		services.idle();
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		try (Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("Square C", row.getString(0));
		}
		try (InputStream asset = app.getAssets().open("Audio58836/playlist_2/square_262.wav");
				InputStream copy = app.getContentResolver().openInputStream(sound)) {
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}

		item(screen, 2).type = AudioItem.TrackType.LIVE_STREAM;
		pick(screen, 2, R.string.audio_context_menu_ringtone);
		assertEquals("A live stream can't be set as the ringtone.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void upReturnsToTheDashboard() {
		Audio58836 screen = open();
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(Dashboard_000.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void downloadStoresTheRemoteTrackInTheScreensCacheAndRemoveDeletesIt() throws Exception {
		byte[] track = new byte[64 * 1024];
		new Random(7).nextBytes(track);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/tone.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, track.length);
			exchange.getResponseBody().write(track);
			exchange.close();
		});
		server.start();
		String uri = "http://localhost:" + server.getAddress().getPort() + "/tone.mp3";
		Audio58836 screen = open();
		item(screen, 1).type = AudioItem.TrackType.REMOTE;
		item(screen, 1).uri = uri;
		// the context menu's group ids: 12 download, 19 remove the download
		try {
			screen.onContextItemSelected(new RoboMenu().add(12, 1, 0, "Download"));
			services.idle();
		} finally {
			server.stop(0);
		}
		// stored in the cache the screen's bound service selected
		CacheItem item = AudioCacheService.getCacheMap("Audio58836_cache.dat").getItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		AudioCacheService cache = services.get(AudioCacheService.class);
		File file = new File(cache.getCachePath(item.fileName));
		assertArrayEquals(track, Files.readAllBytes(file.toPath()));

		screen.onContextItemSelected(new RoboMenu().add(19, 1, 0, "Remove"));
		for (int i = 0; i < 500 && cache.getCacheItem(uri).pinned; i++) {
			Thread.sleep(10);
			services.idle();
		}
		assertFalse(cache.getCacheItem(uri).pinned);
		assertFalse(file.exists());
	}
}
