/*
 * Robolectric tests for the Audio58841 playlist screen, whose playlist mixes an asset tone, a
 * remote tone and a live stream. They run the shared screen checks with this screen's row indexes
 * and titles, and add checks for sharing a live stream, refusing a live stream as a sound, and the
 * colour of the control bar.
 */
package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The playlist screen Audio58841, opened as the dashboard opens it, with its services running. */
@RunWith(RobolectricTestRunner.class)
public class Audio58841Test extends ScreenTests<Audio58841> {
	public Audio58841Test() {
		super(Audio58841.class);
	}

	@Test
	public void listShowsThePlaylistAndATapPlaysItsTrack() {
		// Row 3 is expected to show "Remote Tone", and row 2 the live stream's description.
		listShowsThePlaylistAndATapPlaysItsTrack(3, "Remote Tone", 2, "The local server's live stream.");
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrack() {
		autoPlayTrackExtraPlaysThatTrack(2, "Live Stream");
	}

	@Test
	public void controlsPlayPauseSkipSeekAndStopWithTitleAndTimes() {
		controlsPlayPauseSkipSeekAndStopWithTitleAndTimes("Remote Tone", "Sine C");
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossRestarts() {
		assertShuffleAndRepeatFromButtonsAndMenuAreKeptAcrossRestarts();
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		Audio58841 screen = shareThePlayingTrackFromTheMenu();
		// A live stream is shared by its address instead of by tags.
		assertEquals("Listening to Live Stream http://localhost:8000/stream", share(screen, 2));
	}

	@Test
	public void refreshExpandsTheListAgainThroughItsManager() {
		refreshExpandsTheListAgainThroughItsManager(app.getPackageName() + ".Audio58841.PlaylistManager.action.EXPAND", "Sine C");
	}

	@Test
	public void trackInfoForAnAssetAFileAndALiveStream() throws Exception {
		Dialog info = trackInfoAfterProgress(0, null);
		assertEquals("Sine C", text(info, R.id.title_text));
		assertEquals("A 523 Hz sine tone, one second.", text(info, R.id.description_text));
		// Only a live stream has a status line, so an asset shows none.
		assertEquals(null, text(info, R.id.shoutcast_text));

		remoteToneAndLiveStreamInfo();
	}

	@Test
	public void setAsSoundAsksForPermissionsThenSetsIt() throws Exception {
		Audio58841 screen = setAsSoundAsksForPermissionsThenSetsIt(0, R.string.audio_context_menu_alarm_sound,
				RingtoneManager.TYPE_ALARM, "Sine C", "Audio58841/playlist_6/sine_523.wav");

		// After the alarm sound is set from row 0, row 2 (the live stream) is offered as the
		// ringtone and must be refused with this message.
		liveStreamIsNotSetAsSound(screen, 2, R.string.audio_context_menu_ringtone, "A live stream can't be set as the ringtone.");
	}

	@Test
	public void theControlBarTakesTheToolbarsColourOnceTheScreenIsBuilt() {
		// Only create() runs here, so the bar can be recoloured between onCreate and the rest of
		// the lifecycle.
		ActivityController<Audio58841> screen = Robolectric.buildActivity(Audio58841.class, new Intent(app, Audio58841.class)).create();
		// a bar in another colour than the toolbar's when onCreate ends
		View controls = screen.get().findViewById(R.id.music_controls);
		controls.setBackgroundColor(Color.BLACK);
		// The remaining steps run start, post-create, resume and show, and the idle lets queued
		// work finish. Because the bar still ends up matching the toolbar, the colour is applied
		// after onCreate and not during it.
		screen.start().postCreate(null).resume().visible();
		services.idle();
		// Both backgrounds are read as ColorDrawable, so this test holds only while the toolbar
		// and the bar use plain colour backgrounds.
		int toolbar = ((ColorDrawable) screen.get().findViewById(R.id.toolbar).getBackground()).getColor();
		assertEquals(toolbar, ((ColorDrawable) controls.getBackground()).getColor());
	}

	@Test
	public void upReturnsToTheDashboard() {
		assertUpReturnsToTheDashboard(open());
	}
}
