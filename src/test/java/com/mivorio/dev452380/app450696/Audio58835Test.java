/*
 * Robolectric tests that reach Audio58835 through the dashboard. They check its list, playback
 * controls, modes, sharing, track info and sound settings against the inherited player, services
 * and helpers. Each test opens the screen itself, and the controller field lets later steps
 * recreate or tear it down. Time-dependent checks advance the services with idle or idleFor before
 * reading views back.
 */
package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;

/** The playlist screen Audio58835, opened from the dashboard's first entry, with its services running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class Audio58835Test extends ScreenTests<Audio58835> {
	/**
	 * Set by every open(int) call, so recreate and teardown act on the latest screen.
	 */
	private ActivityController<Audio58835> controller;

	public Audio58835Test() {
		super(Audio58835.class);
	}

	/** Taps the dashboard's entry for the screen and opens what it starts, with the extra given. */
	private Audio58835 open(int autoPlayTrack) {
		// setup() takes the dashboard through create, start and resume, so its list exists to be
		// clicked.
		Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		dashboard.getListView().performItemClick(null, 0, 0);
		// The intent that the dashboard's first row started; it goes to open(intent), so the extra
		// can be added before the screen sees it.
		Intent intent = shadowOf(app).getNextStartedActivity();
		// -1 means no AutoPlayTrack extra at all, unlike an index such as 0.
		if (autoPlayTrack >= 0) {
			intent.putExtra("AutoPlayTrack", autoPlayTrack);
		}
		controller = open(intent);
		return controller.get();
	}

	/** The toolbar's menu, made again first. */
	private static Menu freshMenu(Audio58835 screen) {
		// The rebuild is posted to the main looper. Idling it makes checked states reflect the
		// current modes; without it, the old menu would be read.
		screen.invalidateOptionsMenu();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return menu(screen);
	}

	@Test
	public void theListShowsThePlaylist() {
		Audio58835 screen = open(-1);
		assertEquals(5, list(screen).getAdapter().getItemCount());
		assertEquals("Low Sine", text(screen, 0, R.id.row_title));
		assertEquals("An 880 Hz sine tone, one second.", text(screen, 2, R.id.row_description));
		assertEquals("No track", text(screen, R.id.track_title));
		assertEquals("Sine Tones", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
	}

	@Test
	public void aTapPlaysTheTrack() {
		Audio58835 screen = open(-1);
		tapPlays(screen, 1, "Middle Sine");
		assertTrue(player.isPlaying());
		assertEquals("Middle Sine", text(screen, R.id.track_title));
	}

	@Test
	public void theAutoPlayTrackExtraPlaysThatTrack() {
		// Indexes are zero-based: 2 is the third row, High Sine.
		Audio58835 screen = open(2);
		assertTrue(player.isPlaying());
		assertEquals("High Sine", text(screen, R.id.track_title));

		// it plays once: stopped, it stays stopped when the screen is made again, as on a rotation
		shadowOf(screen).clickMenuItem(R.id.stop);
		services.idle();
		// recreate keeps the intent with its extra, so this checks that the extra is not acted on
		// a second time.
		controller.recreate();
		services.idle();
		assertTrue(player.isStopped());
	}

	@Test
	public void controlsPauseBlinkPlaySkipSeekAndStop() {
		Audio58835 screen = open(-1);
		row(screen, 0).performClick();
		// 2100 ms is 2 whole seconds, shown as "0:02".
		services.idleFor(Duration.ofMillis(2100));
		assertEquals("0:02", text(screen, R.id.time_current));

		click(screen, R.id.pause);
		assertTrue(player.isPaused());
		assertTrue(shown(screen, R.id.play));
		// the current time blinks while paused
		boolean seen = shown(screen, R.id.time_current);
		// The next assert holds only if the visibility toggled once in this 500 ms span.
		services.idleFor(Duration.ofMillis(500));
		assertEquals(!seen, shown(screen, R.id.time_current));

		click(screen, R.id.play);
		assertTrue(player.isPlaying());
		assertTrue(shown(screen, R.id.time_current));

		click(screen, R.id.next);
		assertEquals("Middle Sine", text(screen, R.id.track_title));
		// prev after next lands back on the first track, read from the player rather than the
		// view.
		click(screen, R.id.prev);
		assertEquals("Low Sine", player.getCurrentItem().title);

		seekToSevenSeconds(screen);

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
		// From OFF, the repeat button cycles through ONE_TRACK, ALL_TRACKS and back to OFF;
		// shuffle toggles to SHUFFLE.
		click(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
		// The menu item sets ONE_TRACK directly, not by cycling.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		// The screen is torn down first, so the second screen's checked items must come from the
		// stored modes, not the old screen.
		controller.pause().stop().destroy();
		services.idle();

		screen = open(-1);
		assertTrue(freshMenu(screen).findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(freshMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
		assertTrue(freshMenu(screen).findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		Audio58835 screen = open(-1);
		// Nothing has played yet, so the share text names the app.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Mivorio Audio", shared());

		row(screen, 1).performClick();
		services.idle();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Middle Sine", shared());

		// A row's share names that row's track, not the one playing.
		assertEquals("Listening to High Sine", share(screen, 2));
	}

	@Test
	public void refreshExpandsTheListAgainThroughItsManager() {
		refreshExpandsTheListAgainThroughItsManager(app.getPackageName() + ".Audio58835.PlaylistManager.action.EXPAND", "Low Sine");
	}

	@Test
	public void trackInfoForAnAssetAFileAndALiveStream() throws Exception {
		// Asset tracks reach the retriever by file descriptor; this transform keys that source by
		// the asset's start offset, so it matches the tags registered just below.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor asset = app.getAssets().openFd("Audio58835/playlist_1/sine_440.wav");
		DataSource tags = DataSource.toDataSource("asset@" + asset.getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
		HttpServer server = statusServer();
		String address = "http://localhost:" + server.getAddress().getPort();
		// A remote URL source is keyed together with its header map, here an empty one, so the key
		// must match how the track's source is set.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(address + "/file.ogg", new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Field Recordings");
		Dialog info;
		try {
			info = trackInfo(open(-1), 1);
			assertEquals("Middle Sine", text(info, R.id.title_text));
			assertEquals("Tone Maker", text(info, R.id.artist_text));
			assertEquals("2021", text(info, R.id.year_text));
			// Only artist and year were registered for the asset, so album stays null.
			assertNull(text(info, R.id.album_text));
			assertEquals("A 440 Hz sine tone, one second.", text(info, R.id.description_text));

			info = trackInfo(3, AudioItem.TrackType.REMOTE, address + "/file.ogg");
			assertEquals("Remote Tone", text(info, R.id.title_text));
			assertEquals("Field Recordings", text(info, R.id.album_text));

			// The live stream's info reads the status page from this server before it stops; the
			// asserts afterwards only read the finished dialog.
			info = trackInfo(4, AudioItem.TrackType.LIVE_STREAM, address + "/stream");
		} finally {
			server.stop(0);
		}
		String ls = System.lineSeparator();
		// The title joins the row title and the status page's song with a blank line, using the
		// platform separator.
		assertEquals("Live Stream" + ls + ls + "Evening Song", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).contains("128"));
		assertEquals("The local server's live stream.", text(info, R.id.description_text));
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmSound() {
		// Starts with write-settings access withheld; the returned AppOpsManager is used to grant
		// it later.
		AppOpsManager appOps = withoutWriteSettings();
		Audio58835 screen = open(-1);

		// first the system screen that lets the app write settings, then the storage permission
		pick(screen, 0, "Set as ringtone");
		grantWriteSettingsThenStorage(appOps, screen);
		assertEquals("Low Sine", soundTitle(RingtoneManager.TYPE_RINGTONE));

		// Later picks need no further grants, since both permissions are already held.
		pick(screen, 1, "Set as notification sound");
		assertEquals("Middle Sine", soundTitle(RingtoneManager.TYPE_NOTIFICATION));
		pick(screen, 2, "Set as alarm sound");
		assertEquals("High Sine", soundTitle(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void upReturnsToTheDashboard() {
		assertUpReturnsToTheDashboard(open(-1));
	}
}
