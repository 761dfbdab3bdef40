/*
 * Robolectric tests for Audio58837 built on the ScreenTests scenarios. Its own control test checks
 * that the current time stays visible while playing and after a stop from pause, and it adds
 * track-info and sound-setting cases.
 */
package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The playlist screen Audio58837, opened as the dashboard opens it, with its services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio58837Test extends ScreenTests<Audio58837> {
	public Audio58837Test() {
		super(Audio58837.class);
	}

	@Test
	public void listShowsThePlaylistAndATapPlaysItsTrack() {
		// Four tracks; the arguments carry this playlist's strings for the shared check.
		listShowsThePlaylistAndATapPlaysItsTrack(4, "Triangle F Sharp", 0, "A 294 Hz triangle wave, one second.");
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() {
		autoPlayTrackExtraPlaysThatTrack(1, "Triangle F Sharp");
	}

	@Test
	public void controlsPlayPauseSkipSeekAndStopWithTitleAndTimes() {
		Audio58837 screen = open();
		row(screen, 0).performClick();
		// 2100 ms is two whole seconds, so the clock shows "0:02" and is visible while playing.
		services.idleFor(Duration.ofMillis(2100));
		assertEquals("0:02", text(screen, R.id.time_current));
		assertTrue(shown(screen, R.id.time_current));

		pauseAndSeeTheTimeBlink(screen);

		screen.findViewById(R.id.play).performClick();
		// Checked after 600 ms and again after 1200 ms, so a blink still running from the pause
		// would show up as a hidden time.
		services.idleFor(Duration.ofMillis(600));
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		assertTrue(shown(screen, R.id.time_current));
		services.idleFor(Duration.ofMillis(600));
		assertTrue(shown(screen, R.id.time_current));

		click(screen, R.id.next);
		// next then prev returns to the first track, read from the player.
		assertEquals("Triangle F Sharp", player.getCurrentItem().title);
		click(screen, R.id.prev);
		assertEquals("Triangle D", player.getCurrentItem().title);

		seekToSevenSeconds(screen);

		// Pausing first makes the stop come from the paused state, where the time was blinking.
		click(screen, R.id.pause);
		shadowOf(screen).clickMenuItem(R.id.stop);
		// After the stop the time reads "0:00" and must be shown, so the blinking has to end along
		// with the pause.
		services.idleFor(Duration.ofMillis(1200));
		assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
		assertEquals("0:00", text(screen, R.id.time_current));
		assertTrue(shown(screen, R.id.time_current));
		assertTrue(shown(screen, R.id.play));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossRestarts() {
		assertShuffleAndRepeatFromButtonsAndMenuAreKeptAcrossRestarts();
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		Audio58837 screen = shareThePlayingTrackFromTheMenu();
		assertEquals("Listening to Triangle F Sharp", share(screen, 1));
	}

	@Test
	public void refreshExpandsTheListAgainThroughItsManager() {
		refreshExpandsTheListAgainThroughItsManager(app.getPackageName() + ".Audio58837.PlaylistManager.action.EXPAND", "Triangle D");
	}

	@Test
	public void trackInfoForAnAssetAFileAndALiveStream() throws Exception {
		// Row 0 as it stands: no type override and no tags, so artist is null.
		Dialog info = trackInfo(0, null, null);
		assertEquals("Triangle D", text(info, R.id.title_text));
		assertEquals("A 294 Hz triangle wave, one second.", text(info, R.id.description_text));
		assertEquals(null, text(info, R.id.artist_text));

		String file = "/sdcard/Music/tune.mp3";
		// Only artist and year are registered, so the title stays the row's own and album is null.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file), MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
		info = trackInfo(1, AudioItem.TrackType.REMOTE, file);
		assertEquals("Triangle F Sharp", text(info, R.id.title_text));
		assertEquals("Band", text(info, R.id.artist_text));
		assertEquals(null, text(info, R.id.album_text));
		assertEquals("2021", text(info, R.id.year_text));

		HttpServer server = statusServer();
		try {
			// The dialog is built while the server runs; the stream asserts come after it stops.
			info = trackInfo(0, AudioItem.TrackType.LIVE_STREAM, "http://localhost:" + server.getAddress().getPort() + "/stream");
		} finally {
			server.stop(0);
		}
		assertLiveStreamInfo("Triangle D", info);
	}

	@Test
	public void setAsSoundAsksForPermissionsThenSetsIt() throws Exception {
		// Returns the screen, so the live-stream refusal is checked on it.
		Audio58837 screen = setAsSoundAsksForPermissionsThenSetsIt(1, R.string.audio_context_menu_ringtone,
				RingtoneManager.TYPE_RINGTONE, "Triangle F Sharp", "Audio58837/playlist_3/triangle_370.wav");

		// Row 0 is turned into a live stream in place to test the refusal message.
		item(screen, 0).type = AudioItem.TrackType.LIVE_STREAM;
		liveStreamIsNotSetAsSound(screen, 0, R.string.audio_context_menu_notification_sound,
				"A live stream can't be set as the notification sound.");
	}

	@Test
	public void upReturnsToTheDashboard() {
		assertUpReturnsToTheDashboard(open());
	}
}
