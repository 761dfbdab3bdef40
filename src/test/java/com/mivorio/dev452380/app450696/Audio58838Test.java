/*
 * Robolectric tests for Audio58838 that mix shared ScreenTests scenarios with its own list,
 * control, share and track-info checks. Its control test starts playback from the play button
 * rather than a row, and its share test triggers the menu item through the Menu itself.
 */
package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** The playlist screen Audio58838, opened as the dashboard opens it, with its services running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class Audio58838Test extends ScreenTests<Audio58838> {
	public Audio58838Test() {
		super(Audio58838.class);
	}

	@Test
	public void listShowsThePlaylistAndATapPlaysItsTrack() {
		Audio58838 screen = open();
		// The toolbar carries the playlist's name; there are four rows, and no track shows until
		// one plays.
		assertEquals("Sawtooth Tones", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(4, list(screen).getAdapter().getItemCount());
		assertEquals("Sawtooth G", text(screen, 0, R.id.row_title));
		assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));

		tapPlays(screen, 1, "Sawtooth B");
		assertEquals("Sawtooth B", text(screen, R.id.track_title));
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() {
		autoPlayTrackExtraPlaysThatTrack(1, "Sawtooth B");
	}

	@Test
	public void controlsPlayPauseSkipSeekAndStopWithTitleAndTimes() {
		Audio58838 screen = open();
		// With nothing chosen, play starts the first track, Sawtooth G.
		screen.findViewById(R.id.play).performClick();
		services.idleFor(Duration.ofMillis(2100));
		assertEquals("Sawtooth G", text(screen, R.id.track_title));
		// 2100 ms is two whole seconds, hence "0:02".
		assertEquals("0:02", text(screen, R.id.time_current));

		pauseAndSeeTheTimeBlink(screen);

		click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
		assertTrue(shown(screen, R.id.time_current));

		click(screen, R.id.next);
		assertEquals("Sawtooth B", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		// prev after next returns to the first track.
		assertEquals("Sawtooth G", player.getCurrentItem().title);

		seekToSevenSeconds(screen);

		shadowOf(screen).clickMenuItem(R.id.stop);
		services.idle();
		assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
		// Here stopping resets the title to the no-track text rather than keeping the last track.
		assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
		assertTrue(shown(screen, R.id.play));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossRestarts() {
		assertShuffleAndRepeatFromButtonsAndMenuAreKeptAcrossRestarts();
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		Audio58838 screen = open();
		// before anything plays, the app is named
		menu(screen).performIdentifierAction(R.id.share, 0);
		// The share above goes through the Menu's performIdentifierAction, not the activity shadow
		// that other tests use.
		assertEquals(app.getString(R.string.listening_to, "Mivorio Audio"), shared());

		row(screen, 1).performClick();
		services.idle();
		menu(screen).performIdentifierAction(R.id.share, 0);
		assertEquals("Listening to Sawtooth B", shared());

		// Row 0's share names its own track while Sawtooth B plays.
		assertEquals("Listening to Sawtooth G", share(screen, 0));
	}

	@Test
	public void refreshExpandsTheListAgainThroughItsManager() {
		refreshExpandsTheListAgainThroughItsManager(app.getPackageName() + ".Audio58838.PlaylistManager.action.EXPAND", "Sawtooth G");
	}

	@Test
	public void trackInfoForAnAssetAFileAndALiveStream() throws Exception {
		// The status server is started first, so the finally block can always stop it.
		HttpServer server = statusServer();
		File file = new File(app.getFilesDir(), "tagged.wav");
		// The file is created for real, and the assert fails if it already existed.
		assertTrue(file.createNewFile());
		// The tag is keyed by absolute path, the same string passed as the track source below.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getAbsolutePath()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		Dialog info;
		try {
			info = trackInfo(open(), 0);
			assertEquals("Sawtooth G", text(info, R.id.title_text));
			assertEquals("A 196 Hz sawtooth wave, one second.", text(info, R.id.description_text));
			// Row 0 has no registered artist, so artist is null.
			assertEquals(null, text(info, R.id.artist_text));

			info = trackInfo(2, AudioItem.TrackType.REMOTE, file.getAbsolutePath());
			assertEquals("Remote Tone", text(info, R.id.title_text));
			assertEquals("The Band", text(info, R.id.artist_text));
			// Only artist is tagged, so album stays null.
			assertEquals(null, text(info, R.id.album_text));

			// The stream dialog is built before the server stops; its asserts follow the finally
			// block.
			info = trackInfo(3, AudioItem.TrackType.LIVE_STREAM, "http://localhost:" + server.getAddress().getPort() + "/stream");
		} finally {
			server.stop(0);
		}
		assertLiveStreamInfo("Live Stream", info);
	}

	@Test
	public void setAsSoundAsksForPermissionsThenSetsIt() throws Exception {
		// Row 1 is set as the notification sound from its packaged asset path.
		setAsSoundAsksForPermissionsThenSetsIt(1, R.string.audio_context_menu_notification_sound,
				RingtoneManager.TYPE_NOTIFICATION, "Sawtooth B", "Audio58838/playlist_4/sawtooth_247.wav");
	}

	@Test
	public void upReturnsToTheDashboard() {
		assertUpReturnsToTheDashboard(open());
	}
}
