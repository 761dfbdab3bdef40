/*
 * Robolectric tests for the Audio58839 playlist screen that drive the real activity and its player
 * together and check what the user sees: the five-track list and track title, playback from a tap
 * or an extra, transport controls, shuffle and repeat modes surviving a restart, share text,
 * refresh, the track-info dialog and setting a track as a sound. After any action that reaches the
 * player, a test runs services.idle() so queued service work finishes before its assertions read
 * the player's state.
 */
package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** The playlist screen Audio58839, opened as the dashboard opens it, with its services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio58839Test extends ScreenTests<Audio58839> {
	public Audio58839Test() {
		super(Audio58839.class);
	}

	@Test
	public void listShowsThePlaylistAndATapPlaysItsTrack() {
		Audio58839 screen = open();
		assertEquals(5, list(screen).getAdapter().getItemCount());
		assertEquals("Pink Noise", text(screen, 1, R.id.row_title));
		assertEquals("One second of brown noise.", text(screen, 2, R.id.row_description));
		// Before any tap, the title area shows the no_track string rather than a track name.
		assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));

		tapPlays(screen, 1, "Pink Noise");
		// The player's playlist id joins the screen folder and the playlist folder, so this proves
		// the tap loaded this screen's own playlist.
		assertEquals("Audio58839/playlist_5", player.getPlaylist().id);
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() {
		autoPlayTrackExtraPlaysThatTrack(2, "Brown Noise");
	}

	@Test
	public void controlsPlayPauseSkipSeekAndStopWithTitleAndTimes() {
		controlsPlayPauseSkipSeekAndStopWithTitleAndTimes("Pink Noise", "White Noise");
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossRestarts() {
		// A controller is kept here, not just the activity, so the first screen can be paused,
		// stopped and destroyed before the second one opens.
		ActivityController<Audio58839> first = open(new Intent(app, Audio58839.class));
		Audio58839 screen = first.get();
		// Row 0 is tapped and the service idled so the player holds this playlist when the modes
		// are changed.
		row(screen, 0).performClick();
		services.idle();
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
		// Two taps are needed to reach ALL_TRACKS from the mode the player starts in, and the
		// toast after the second tap names that mode.
		screen.findViewById(R.id.indicator_repeat).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
		menu(screen).performIdentifierAction(R.id.repeat_mode_single, 0);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		// Tearing the first screen down and idling lets the service settle before a new screen
		// reads the modes back.
		first.pause().stop().destroy();
		services.idle();

		Audio58839 again = open();
		// The menu is rebuilt after the idle so its checked items show the modes the player kept:
		// ONE_TRACK from the menu overrides the ALL_TRACKS that the button set.
		again.invalidateOptionsMenu();
		services.idle();
		assertTrue(menu(again).findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu(again).findItem(R.id.repeat_mode_single).isChecked());
		menu(again).performIdentifierAction(R.id.shuffle_mode_off, 0);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		Audio58839 screen = shareThePlayingTrackFromTheMenu();
		// The tags are written straight onto row 2's item. With an artist and a year but no album,
		// the share text puts just those two in the parentheses.
		item(screen, 2).artist = "Noise Maker";
		item(screen, 2).year = "2021";
		assertEquals("Listening to Brown Noise (Noise Maker, 2021)", share(screen, 2));
	}

	@Test
	public void refreshExpandsTheListAgainThroughItsManager() {
		refreshExpandsTheListAgainThroughItsManager(app.getPackageName() + ".Audio58839.PlaylistManager.action.EXPAND", "White Noise");
	}

	private static void tag(String source, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetAndAFileAndTheTrackAloneWhenUnreadable() throws Exception {
		// Robolectric keys its metadata by data source. This transform turns a file descriptor and
		// offset into the string "asset@<offset>", so tags registered under that string are found
		// when the screen reads an asset through its descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The asset's start offset tells it apart from other assets opened the same way.
		tag("asset@" + app.getAssets().openFd("Audio58839/playlist_5/white_noise.wav").getStartOffset(),
				"Generator", "Colours", "2020");
		Dialog info = trackInfo(open(), 0);
		assertEquals("White Noise", text(info, R.id.title_text));
		assertEquals("Generator", text(info, R.id.artist_text));
		assertEquals("Colours", text(info, R.id.album_text));
		assertEquals("2020", text(info, R.id.year_text));
		assertEquals("One second of white noise.", text(info, R.id.description_text));
		// A plain asset has no stream status, so that field stays empty.
		assertNull(text(info, R.id.shoutcast_text));

		Audio58839 screen = open();
		// Retyping row 1 as REMOTE with a file path makes the screen read its tags from that path,
		// which is why the same path is the metadata key.
		item(screen, 1).type = AudioItem.TrackType.REMOTE;
		item(screen, 1).uri = "/sdcard/Music/pink.ogg";
		tag("/sdcard/Music/pink.ogg", "Someone", "Files", "1999");
		info = trackInfo(screen, 1);
		assertEquals("Pink Noise", text(info, R.id.title_text));
		assertEquals("Someone", text(info, R.id.artist_text));
		assertEquals("1999", text(info, R.id.year_text));

		screen = open();
		// No metadata is registered for this name, so the dialog falls back to the playlist's
		// title and description and leaves the artist empty.
		item(screen, 2).uri = "gone.wav";
		info = trackInfo(screen, 2);
		assertEquals("Brown Noise", text(info, R.id.title_text));
		assertEquals("One second of brown noise.", text(info, R.id.description_text));
		assertNull(text(info, R.id.artist_text));
	}

	@Test
	public void trackInfoForALiveStreamShowsItsStatusAndDoesNotAskAgainForOneWithout() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		// A one-element array lets the handler lambda see the page change later in the test. The
		// counter records every request the screen makes.
		String[] page = {"<html><body>3,1,5,32,4,128,Evening Song</body></html>"};
		// Port 0 lets the system pick a free loopback port, which is read back when the stream
		// address is built.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			asked.incrementAndGet();
			byte[] body = page[0].getBytes(StandardCharsets.US_ASCII);
			// Any body that does not start with "<html>" is answered with 404. This is how the
			// second half of the test makes the status page unavailable.
			exchange.sendResponseHeaders(page[0].startsWith("<html>") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The stream itself is never served; only /7.html on the same host and port is handled.
		// Each count in asked is therefore one status request for this stream.
		String stream = "http://localhost:" + server.getAddress().getPort() + "/stream";
		try {
			Audio58839 screen = open();
			item(screen, 0).type = AudioItem.TrackType.LIVE_STREAM;
			item(screen, 0).uri = stream;
			Dialog info = trackInfo(screen, 0);
			assertLiveStreamInfo("White Noise", info);
			assertEquals(1, asked.get());

			// From here on, the status page answers 404.
			page[0] = "not found";
			screen = open();
			item(screen, 0).type = AudioItem.TrackType.LIVE_STREAM;
			item(screen, 0).uri = stream;
			info = trackInfo(screen, 0);
			assertEquals("White Noise", text(info, R.id.title_text));
			assertNull(text(info, R.id.shoutcast_text));
			// A fresh screen asks again even though the previous screen got an answer, so the
			// result is not carried from one screen to the next.
			assertEquals(2, asked.get());
			info.dismiss();
			// Reopening the dialog on the same screen after a failed status request shows it
			// without a new request, since asked stays at 2.
			assertTrue(trackInfo(screen, 0).isShowing());
			assertEquals(2, asked.get());
		} finally {
			// Stopping with delay 0 frees the port even when an assertion has failed.
			server.stop(0);
		}
	}

	@Test
	public void setAsSoundAsksForPermissionsThenSetsIt() throws Exception {
		setAsSoundAsksForPermissionsThenSetsIt(1, R.string.audio_context_menu_notification_sound,
				RingtoneManager.TYPE_NOTIFICATION, "Pink Noise", "Audio58839/playlist_5/pink_noise.wav");
	}

	@Test
	public void upReturnsToTheDashboard() {
		assertUpReturnsToTheDashboard(open());
	}
}
