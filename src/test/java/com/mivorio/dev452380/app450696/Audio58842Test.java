/*
 * Robolectric tests for the Audio58842 playlist screen, which has the same mix of asset tone,
 * remote tone and live stream as Audio58841 but puts a square-wave asset first. Beyond the shared
 * checks, they verify that share text lists artist, album and year, and that the info dialog reads
 * an asset's tags through its file descriptor.
 */
package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** The playlist screen Audio58842, opened as the dashboard opens it, with its services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio58842Test extends ScreenTests<Audio58842> {
	public Audio58842Test() {
		super(Audio58842.class);
	}

	@Test
	public void listShowsThePlaylistAndATapPlaysItsTrack() {
		// The rows are laid out as on Audio58841: "Remote Tone" on row 3 and the live stream's
		// description on row 2.
		listShowsThePlaylistAndATapPlaysItsTrack(3, "Remote Tone", 2, "The local server's live stream.");
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() {
		autoPlayTrackExtraPlaysThatTrack(2, "Live Stream");
	}

	@Test
	public void controlsPlayPauseSkipSeekAndStopWithTitleAndTimes() {
		controlsPlayPauseSkipSeekAndStopWithTitleAndTimes("Remote Tone", "Square E");
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossRestarts() {
		assertShuffleAndRepeatFromButtonsAndMenuAreKeptAcrossRestarts();
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		Audio58842 screen = shareThePlayingTrackFromTheMenu();
		// The live stream on row 2 is shared by its address, without tags.
		assertEquals("Listening to Live Stream http://localhost:8000/stream", share(screen, 2));

		// this screen names the artist before the album
		AudioItem square = item(screen, 0);
		square.artist = "Artist";
		square.album = "Album";
		square.year = "2021";
		// With all three tags set, the text lists them in this order inside one pair of
		// parentheses.
		assertEquals("Listening to Square E (Artist, Album, 2021)", share(screen, 0));
	}

	@Test
	public void refreshExpandsTheListAgainThroughItsManager() {
		refreshExpandsTheListAgainThroughItsManager(app.getPackageName() + ".Audio58842.PlaylistManager.action.EXPAND", "Square E");
	}

	@Test
	public void trackInfoForAnAssetAFileAndALiveStream() throws Exception {
		// this screen shows an asset's tags
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The descriptor is opened only to learn the asset's start offset, and the try block
		// closes it. The key built from that offset is what the screen's reader looks up through
		// the transform above.
		DataSource asset;
		try (AssetFileDescriptor fd = app.getAssets().openFd("Audio58842/playlist_7/square_659.wav")) {
			asset = DataSource.toDataSource("asset@" + fd.getStartOffset());
		}
		// All three tags are registered under that one key, so a reader that opened any other
		// source would see none of them.
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
		Dialog info = trackInfoAfterProgress(0, null);
		assertEquals("Square E", text(info, R.id.title_text));
		// Comparing the three fields as one list reports all of them when any one differs.
		assertEquals(List.of("Artist", "Album", "2021"),
				List.of(text(info, R.id.artist_text), text(info, R.id.album_text), text(info, R.id.year_text)));
		assertEquals("A 659 Hz square wave, one second.", text(info, R.id.description_text));
		// The asset has no stream status.
		assertEquals(null, text(info, R.id.shoutcast_text));

		remoteToneAndLiveStreamInfo();
	}

	@Test
	public void setAsSoundAsksForPermissionsThenSetsIt() throws Exception {
		Audio58842 screen = setAsSoundAsksForPermissionsThenSetsIt(0, R.string.audio_context_menu_alarm_sound,
				RingtoneManager.TYPE_ALARM, "Square E", "Audio58842/playlist_7/square_659.wav");

		// The live stream on row 2 is refused as the ringtone with this message.
		liveStreamIsNotSetAsSound(screen, 2, R.string.audio_context_menu_ringtone, "A live stream can't be set as the ringtone.");
	}

	@Test
	public void upReturnsToTheDashboard() {
		assertUpReturnsToTheDashboard(open());
	}
}
