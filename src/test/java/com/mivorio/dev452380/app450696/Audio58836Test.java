/*
 * Robolectric tests for Audio58836 that reuse the shared ScreenTests scenarios, passing this
 * playlist's titles, counts and strings, and add screen-specific track-info and sound-setting
 * cases. The track-info test walks through an untyped row, a tagged file, an unreadable file and a
 * live stream with and without a status page.
 */
package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The playlist screen Audio58836, opened as the dashboard opens it, with its services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio58836Test extends ScreenTests<Audio58836> {
	public Audio58836Test() {
		super(Audio58836.class);
	}

	@Test
	public void listShowsThePlaylistAndATapPlaysItsTrack() {
		// The playlist holds five tracks; the other arguments give this playlist's titles and
		// description to the shared check.
		listShowsThePlaylistAndATapPlaysItsTrack(5, "Square E", 2, "A 392 Hz square wave, one second.");
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() {
		autoPlayTrackExtraPlaysThatTrack(2, "Square G");
	}

	@Test
	public void controlsPlayPauseSkipSeekAndStopWithTitleAndTimes() {
		controlsPlayPauseSkipSeekAndStopWithTitleAndTimes("Square E", "Square C");
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossRestarts() {
		assertShuffleAndRepeatFromButtonsAndMenuAreKeptAcrossRestarts();
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		// The inherited helper checks the menu share and returns the screen for the row check.
		Audio58836 screen = shareThePlayingTrackFromTheMenu();
		assertEquals("Listening to Square G", share(screen, 2));
	}

	@Test
	public void refreshExpandsTheListAgainThroughItsManager() {
		refreshExpandsTheListAgainThroughItsManager(app.getPackageName() + ".Audio58836.PlaylistManager.action.EXPAND", "Square C");
	}

	@Test
	public void trackInfoForAnAssetAFileAndALiveStream() throws Exception {
		// Row 0 with no type or source override; a non-stream row shows no status text.
		Dialog info = trackInfo(0, null, null);
		assertEquals("Square C", text(info, R.id.title_text));
		assertEquals("A 262 Hz square wave, one second.", text(info, R.id.description_text));
		assertEquals(null, text(info, R.id.shoutcast_text));

		// a file's tags stand in for the row's own fields
		File file = new File(app.getFilesDir(), "tagged.wav");
		// The file is never created: the shadow retriever answers by path, so only the registered
		// tags matter.
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Tune");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Record");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		info = trackInfo(1, AudioItem.TrackType.REMOTE, file.getPath());
		// Tags win over the row's title, but the description still comes from the row.
		assertEquals("Tagged Tune", text(info, R.id.title_text));
		assertEquals("The Band", text(info, R.id.artist_text));
		assertEquals("The Record", text(info, R.id.album_text));
		assertEquals("2001", text(info, R.id.year_text));
		assertEquals("A 330 Hz square wave, one second.", text(info, R.id.description_text));

		// a file that can't be read has no tags: the row's own fields show
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/missing.wav"), new IllegalArgumentException());
		// Making the source throw IllegalArgumentException drives TagInfoTask's failure path,
		// which hands null details to the listener.
		info = trackInfo(1, AudioItem.TrackType.REMOTE, "/missing.wav");
		assertEquals("Square E", text(info, R.id.title_text));
		assertEquals(null, text(info, R.id.artist_text));

		HttpServer server = statusServer();
		String base = "http://localhost:" + server.getAddress().getPort();
		try {
			info = trackInfo(2, AudioItem.TrackType.LIVE_STREAM, base + "/stream");
			assertLiveStreamInfo("Square G", info);
			assertEquals(null, text(info, R.id.artist_text));

			// a stream whose server has no status page tells why, then still gets its info, without the status
			server.removeContext("/7.html");
			// With the status page's context removed, requests to that path no longer reach a
			// handler; the toast names the stream URL and the dialog still opens.
			info = trackInfo(2, AudioItem.TrackType.LIVE_STREAM, base + "/stream");
			assertEquals("Square G", text(info, R.id.title_text));
			assertEquals(null, text(info, R.id.shoutcast_text));
			assertEquals(app.getString(R.string.error_could_not_get_stream_info, base + "/stream"),
					ShadowToast.getTextOfLatestToast());
		} finally {
			// Stopping in finally frees the port even when an assert fails.
			server.stop(0);
		}
	}

	@Test
	public void setAsSoundAsksForPermissionsThenSetsIt() throws Exception {
		// Returns the screen, so the live-stream refusal is checked on it.
		Audio58836 screen = setAsSoundAsksForPermissionsThenSetsIt(0, R.string.audio_context_menu_notification_sound,
				RingtoneManager.TYPE_NOTIFICATION, "Square C", "Audio58836/playlist_2/square_262.wav");

		// The item's type is changed in place, so the live-stream refusal is checked on an
		// existing row.
		item(screen, 2).type = AudioItem.TrackType.LIVE_STREAM;
		liveStreamIsNotSetAsSound(screen, 2, R.string.audio_context_menu_ringtone, "A live stream can't be set as the ringtone.");
	}

	@Test
	public void upReturnsToTheDashboard() {
		assertUpReturnsToTheDashboard(open());
	}
}
