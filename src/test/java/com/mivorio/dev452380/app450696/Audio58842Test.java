package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;

/** The playlist screen Audio58842, opened as the dashboard opens it, with its services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio58842Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceHost services;
	private AudioService player;

	@Before
	public void setUp() {
		services = new ServiceHost(app);
		player = services.get(AudioService.class);
	}

	private ActivityController<Audio58842> open(Intent intent) {
		ActivityController<Audio58842> screen = Robolectric.buildActivity(Audio58842.class, intent).setup();
		services.idle();
		return screen;
	}

	private Audio58842 open() {
		return open(new Intent(app, Audio58842.class)).get();
	}

	private static RecyclerView list(Activity screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private static View row(Activity screen, int position) {
		return list(screen).findViewHolderForAdapterPosition(position).itemView;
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
		Audio58842 screen = open();
		assertEquals(3, list(screen).getAdapter().getItemCount());
		assertEquals("Remote Tone", ((TextView) row(screen, 1).findViewById(R.id.row_title)).getText().toString());
		assertEquals("The local server's live stream.",
				((TextView) row(screen, 2).findViewById(R.id.row_description)).getText().toString());
		assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));

		row(screen, 1).performClick();
		services.idle();
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		assertEquals("Remote Tone", player.getCurrentItem().title);
		assertEquals(player.getNowPlayingText(), text(screen, R.id.track_title));
		assertEquals("0:10", text(screen, R.id.time_total));
		assertTrue(shown(screen, R.id.pause));
		assertFalse(shown(screen, R.id.play));
		assertTrue(row(screen, 1).isActivated());
		assertFalse(row(screen, 0).isActivated());
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() {
		open(new Intent(app, Audio58842.class).putExtra("AutoPlayTrack", 2));
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		assertEquals("Live Stream", player.getCurrentItem().title);
	}

	@Test
	public void controlsPlayPauseSkipSeekAndStopWithTitleAndTimes() {
		Audio58842 screen = open();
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
		assertEquals("Remote Tone", player.getCurrentItem().title);
		screen.findViewById(R.id.prev).performClick();
		services.idle();
		assertEquals("Square E", player.getCurrentItem().title);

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
		ActivityController<Audio58842> first = open(new Intent(app, Audio58842.class));
		Audio58842 screen = first.get();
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

		Audio58842 again = open();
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
		Audio58842 screen = open();
		row(screen, 0).performClick();
		services.idle();
		menu(screen).performIdentifierAction(R.id.share, 0);
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(app.getString(R.string.listening_to, player.getNowPlayingText()), send.getStringExtra(Intent.EXTRA_TEXT));

		pick(screen, 2, R.string.audio_context_menu_share);
		send = shadowOf(app).getNextStartedActivity();
		assertEquals("Listening to Live Stream http://localhost:8000/stream", send.getStringExtra(Intent.EXTRA_TEXT));

		// this screen names the artist before the album
		AudioItem square = (AudioItem) ((PlaylistAdapter) list(screen).getAdapter()).getItem(0);
		square.artist = "Artist";
		square.album = "Album";
		square.year = "2021";
		pick(screen, 0, R.string.audio_context_menu_share);
		send = shadowOf(app).getNextStartedActivity();
		assertEquals("Listening to Square E (Artist, Album, 2021)", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheListAgainThroughItsManager() {
		Audio58842 screen = open();
		Object before = ((PlaylistAdapter) list(screen).getAdapter()).getItem(0);
		MenuItem refresh = menu(screen).findItem(R.id.refresh);
		menu(screen).performIdentifierAction(R.id.refresh, 0);
		assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
		assertEquals(app.getPackageName() + ".Audio58842.PlaylistManager.action.EXPAND",
				shadowOf(app).peekNextStartedService().getAction());
		services.idle();
		assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
		Object after = ((PlaylistAdapter) list(screen).getAdapter()).getItem(0);
		assertNotSame(before, after);
		assertEquals("Square E", ((AudioItem) after).title);
	}

	/**
	 * Asks the row for its track info, as a new screen does (Robolectric prepares a managed dialog
	 * only when it creates it), and waits for the info dialog after the progress dialog: the
	 * lookups run on AsyncTask threads.
	 */
	private Dialog trackInfo(int position, String uri) throws InterruptedException {
		Audio58842 screen = open();
		if (uri != null) {
			((AudioItem) ((PlaylistAdapter) list(screen).getAdapter()).getItem(position)).uri = uri;
		}
		pick(screen, position, R.string.audio_context_menu_track_info);
		for (int i = 0; i < 500; i++) {
			services.idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				List<Dialog> shown = ShadowDialog.getShownDialogs();
				ProgressDialog progress = (ProgressDialog) shown.get(shown.size() - 2);
				assertEquals(app.getString(R.string.getting_track_info), shadowOf(progress).getMessage().toString());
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
		// this screen shows an asset's tags
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		DataSource asset;
		try (AssetFileDescriptor fd = app.getAssets().openFd("Audio58842/playlist_7/square_659.wav")) {
			asset = DataSource.toDataSource("asset@" + fd.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
		Dialog info = trackInfo(0, null);
		assertEquals("Square E", text(info, R.id.title_text));
		assertEquals(List.of("Artist", "Album", "2021"),
				List.of(text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text)));
		assertEquals("A 659 Hz square wave, one second.", text(info, R.id.description_text));
		assertEquals(null, text(info, R.id.shoutcast_text));

		info = trackInfo(1, null);
		assertEquals("Remote Tone", text(info, R.id.title_text));
		assertEquals("A tone fetched from the local server.", text(info, R.id.description_text));

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>3,1,5,32,4,128,Evening Song</body></html>".getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			info = trackInfo(2, "http://localhost:" + server.getAddress().getPort() + "/stream");
		} finally {
			server.stop(0);
		}
		String ls = System.lineSeparator();
		assertEquals("Live Stream" + ls + ls + "Evening Song", text(info, R.id.title_text));
		assertEquals("Stream is online" + ls + "Listeners: 3 (4 unique)" + ls + "Peak listeners: 5" + ls
				+ "Most listeners: 32" + ls + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
		assertEquals(null, text(info, R.id.artist_text));
	}

	@Test
	public void setAsSoundAsksForPermissionsThenSetsIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		Audio58842 screen = open();
		pick(screen, 0, R.string.audio_context_menu_alarm_sound);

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
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		try (Cursor sound = app.getContentResolver().query(alarm, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
			assertTrue(sound.moveToFirst());
			assertEquals("Square E", sound.getString(0));
		}
		try (InputStream asset = app.getAssets().open("Audio58842/playlist_7/square_659.wav");
				InputStream copy = app.getContentResolver().openInputStream(alarm)) {
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}

		pick(screen, 2, R.string.audio_context_menu_ringtone);
		assertEquals("A live stream can't be set as the ringtone.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void upReturnsToTheDashboard() {
		Audio58842 screen = open();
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
		Audio58842 screen = open();
		((AudioItem) ((PlaylistAdapter) list(screen).getAdapter()).getItem(1)).uri = uri;
		// the context menu's group ids: 12 download, 19 remove the download
		try {
			screen.onContextItemSelected(new RoboMenu().add(12, 1, 0, "Download"));
			services.idle();
		} finally {
			server.stop(0);
		}
		// stored in the cache the screen's bound service selected
		CacheItem item = AudioCacheService.getCacheMap("Audio58842_cache.dat").getItem(uri);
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
