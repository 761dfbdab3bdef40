package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/** The playlist screen Audio58835, opened from the dashboard's first entry, with its services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio58835Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceHost services;
	private AudioService player;
	private ActivityController<Audio58835> controller;

	@Before
	public void setUp() {
		services = new ServiceHost(app);
		player = services.get(AudioService.class);
	}

	/** Taps the dashboard's entry for the screen and opens what it starts, with the extra given. */
	private Audio58835 open(int autoPlayTrack) {
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		dashboard.getListView().performItemClick(null, 0, 0);
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (autoPlayTrack >= 0) {
			intent.putExtra("AutoPlayTrack", autoPlayTrack);
		}
		controller = Robolectric.buildActivity(Audio58835.class, intent).setup();
		services.idle();
		return controller.get();
	}

	private static View row(Activity screen, int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		services.idle();
	}

	private static Menu menu(Activity screen) {
		screen.invalidateOptionsMenu();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	/** Long-presses the row and picks the entry with the given title from its context menu. */
	private void pick(Activity screen, int position, String title) {
		assertTrue(row(screen, position).performLongClick());
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (((MenuItem) entries.getItemAtPosition(i)).getTitle().toString().equals(title)) {
				entries.performItemClick(entries.getChildAt(i), i, i);
				services.idle();
				return;
			}
		}
		throw new AssertionError("no entry " + title);
	}

	private String shared() {
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void theListShowsThePlaylistWithNothingToRefresh() {
		Audio58835 screen = open(-1);
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Low Sine", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
		assertEquals("An 880 Hz sine tone, one second.",
				((TextView) row(screen, 2).findViewById(R.id.row_description)).getText().toString());
		assertEquals("No track", text(screen, R.id.track_title));
		assertEquals("Playlist 1", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		// its tracks are all assets, so the list is built at once and the menu has no refresh
		assertNull(menu(screen).findItem(R.id.refresh));
	}

	@Test
	public void aTapPlaysTheTrack() {
		Audio58835 screen = open(-1);
		row(screen, 1).performClick();
		services.idle();
		assertTrue(player.isPlaying());
		assertEquals("Middle Sine", player.getCurrentItem().title);
		assertEquals("Middle Sine", text(screen, R.id.track_title));
		assertEquals("0:10", text(screen, R.id.time_total));
		assertTrue(shown(screen, R.id.pause));
		assertTrue(!shown(screen, R.id.play));
		assertTrue(row(screen, 1).isActivated());
	}

	@Test
	public void theAutoPlayTrackExtraPlaysThatTrack() {
		Audio58835 screen = open(2);
		assertTrue(player.isPlaying());
		assertEquals("High Sine", text(screen, R.id.track_title));
	}

	@Test
	public void controlsPauseBlinkPlaySkipSeekAndStop() {
		Audio58835 screen = open(-1);
		row(screen, 0).performClick();
		services.idleFor(Duration.ofMillis(2100));
		assertEquals("0:02", text(screen, R.id.time_current));

		click(screen, R.id.pause);
		assertTrue(player.isPaused());
		assertTrue(shown(screen, R.id.play));
		// the current time blinks while paused
		boolean seen = shown(screen, R.id.time_current);
		services.idleFor(Duration.ofMillis(500));
		assertEquals(!seen, shown(screen, R.id.time_current));

		click(screen, R.id.play);
		assertTrue(player.isPlaying());
		assertTrue(shown(screen, R.id.time_current));

		click(screen, R.id.next);
		assertEquals("Middle Sine", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("Low Sine", player.getCurrentItem().title);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
		services.idle();
		assertEquals(7000, player.getCurrentPosition());
		assertEquals("0:07", text(screen, R.id.time_current));

		shadowOf(screen).clickMenuItem(R.id.stop);
		services.idle();
		assertTrue(player.isStopped());
		assertEquals("0:00", text(screen, R.id.time_current));
		assertTrue(shown(screen, R.id.play));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossRestarts() {
		Audio58835 screen = open(-1);
		row(screen, 0).performClick();
		services.idle();
		click(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		controller.pause().stop().destroy();
		services.idle();

		screen = open(-1);
		assertTrue(menu(screen).findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
		assertTrue(menu(screen).findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		Audio58835 screen = open(-1);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Mivorio Audio", shared());

		row(screen, 1).performClick();
		services.idle();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Middle Sine", shared());

		pick(screen, 2, "Share");
		assertEquals("Listening to High Sine", shared());
	}

	/**
	 * Picks Track info on the row of a new screen (Robolectric prepares a managed dialog only when
	 * it creates it) and waits for the lookup; returns the info dialog.
	 */
	private Dialog trackInfo(int position) throws Exception {
		Audio58835 screen = open(-1);
		pick(screen, position, "Track info");
		if (screen.infoTask != null) {
			screen.infoTask.get(20, TimeUnit.SECONDS);
		}
		services.idle();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoForAnAssetAFileAndALiveStream() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor asset = app.getAssets().openFd("Audio58835/playlist_1/sine_440.wav");
		DataSource tags = DataSource.toDataSource("asset@" + asset.getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>3,1,5,32,4,128,Evening Song</body></html>".getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		String address = "http://localhost:" + server.getAddress().getPort();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(address + "/file.ogg", new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Field Recordings");
		// the service holds this screen's list (same id), now with a file and a live stream, and the screen takes it
		player.setPlaylist(new Playlist.PlaylistExpander("Audio58835/playlist_1", "Playlist 1")
				.expand(new String[] {"sine_440.wav", address + "/file.ogg", address + "/stream"},
						new String[] {"Middle Sine", "A File", "A Stream"}, new String[] {"A 440 Hz sine tone.", "", "Live."},
						new String[] {"asset", "remote", "live_stream"})
				.build());
		Dialog info;
		try {
			info = trackInfo(0);
			assertEquals("Middle Sine", text(info, R.id.title_text));
			assertEquals("Tone Maker", text(info, R.id.artist_text));
			assertEquals("2021", text(info, R.id.year_text));
			assertNull(text(info, R.id.album_text));
			assertEquals("A 440 Hz sine tone.", text(info, R.id.description_text));

			info = trackInfo(1);
			assertEquals("A File", text(info, R.id.title_text));
			assertEquals("Field Recordings", text(info, R.id.album_text));

			info = trackInfo(2);
		} finally {
			server.stop(0);
		}
		String ls = System.lineSeparator();
		assertEquals("A Stream" + ls + ls + "Evening Song", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).contains("128"));
		assertEquals("Live.", text(info, R.id.description_text));
	}

	private String soundTitle(int type) {
		try (Cursor sound = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
				new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
			assertTrue(sound.moveToFirst());
			return sound.getString(0);
		}
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmSound() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		Audio58835 screen = open(-1);

		// first the system screen that lets the app write settings, then the storage permission
		pick(screen, 0, "Set as ringtone");
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		services.idle();
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		services.idle();
		assertEquals("Low Sine", soundTitle(RingtoneManager.TYPE_RINGTONE));

		pick(screen, 1, "Set as notification sound");
		assertEquals("Middle Sine", soundTitle(RingtoneManager.TYPE_NOTIFICATION));
		pick(screen, 2, "Set as alarm sound");
		assertEquals("High Sine", soundTitle(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void upReturnsToTheDashboard() {
		Audio58835 screen = open(-1);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(Dashboard_000.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
