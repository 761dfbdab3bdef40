/*
 * Robolectric tests for AudioService and SoundboardService, driven through start commands.
 * ShadowMediaPlayer gives every source fixed timings, and the main looper's clock is advanced by
 * hand. Every local broadcast the service sends is recorded in order, so tests read back state,
 * title, position and error reports as lists. The checks cover playing an index, completion under
 * each repeat mode, pause and resume, loss of audio focus, a source that fails to open, a playlist
 * that must first be loaded by its manager, and the soundboard's restart and noisy-audio handling.
 */
package com.mivorio.dev452380.app450696;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * ShadowMediaPlayer answers these three addresses from the provider set in setUp.
	 */
	private static final String[] URIS = { "http://media.test/one.mp3", "http://media.test/two.mp3", "http://media.test/three.mp3" };
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver registered in setUp, in the order the service sent them. Each test
	 * gets a new instance, so the list starts empty.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Playlist playlist;

	@Before
	public void setUp() {
		// every track lasts 10 s and takes 100 ms to prepare
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
		// Builds a three-track playlist titled One, Two and Three, all of type remote; the
		// descriptions array holds three nulls.
		playlist = new Playlist.PlaylistExpander("Audio58836/playlist_1", "Songs")
				.expand(URIS, new String[] { "One", "Two", "Three" }, new String[3], new String[] { "remote", "remote", "remote" })
				.build();
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager delivers through the main looper, so the list grows only when idle
		// runs.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Advances the main looper's clock and runs whatever falls due; this is how the shadow
	 * player's prepare and completion happen. idle(0) runs only what is already due.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * A negative index leaves EXTRA_TRACK_INDEX out, as the pause commands do.
	 */
	private static Intent command(String action, int index) {
		Intent intent = new Intent(action);
		if (index >= 0) {
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		}
		return intent;
	}

	/**
	 * The playlist is set before the start command so the play finds its tracks. Idling 200 ms
	 * covers the 100 ms prepare, so the track is playing when this returns.
	 */
	private <T extends AudioService> T start(Class<T> type, String playAction, int index) {
		ServiceController<T> controller = Robolectric.buildService(type).create();
		controller.get().setPlaylist(playlist);
		controller.withIntent(command(playAction, index)).startCommand(0, 1);
		idle(200);
		return controller.get();
	}

	/**
	 * Returns one value per matching broadcast, in send order, with null where the extra is
	 * missing.
	 */
	private List<String> extras(String action, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				values.add(intent.getStringExtra(extra));
			}
		}
		return values;
	}

	@Test
	public void playingAnIndexReportsItAndShowsTheNotification() {
		AudioService service = start(AudioService.class, AudioService.ACTION_PLAY, 1);

		assertEquals(List.of("Preparing", "Playing"), extras(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
		assertEquals(List.of("Two"), extras(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT));
		// Only the number of track-changed broadcasts matters here: one play gives one.
		assertEquals(1, extras(AudioService.BROADCAST_TRACK_CHANGED, AudioService.EXTRA_STATE).size());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Two (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Audio", app.getSystemService(NotificationManager.class)
				.getNotificationChannel(AudioService.CHANNEL_ID).getName().toString());
	}

	@Test
	public void completionFollowsTheRepeatMode() {
		AudioService service = start(AudioService.class, AudioService.ACTION_PLAY, 2);
		// Track 2 is the last of three. Preparing ends near 100 ms and the 10 s track finishes
		// near 10100 ms, so after 10500 ms ONE_TRACK has restarted it and it is only a few hundred
		// ms in.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		idle(10500);
		assertTrue(service.isPlaying());
		assertSame(playlist.getItem(2), service.getCurrentItem());
		assertTrue(service.getCurrentPosition() < 1000);

		// When track 2 next completes, ALL_TRACKS wraps from the last track to track 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		idle(10000);
		assertTrue(service.isPlaying());
		assertSame(playlist.getItem(0), service.getCurrentItem());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// The position list holds only 9000, so the seek is the only position report so far;
		// idle(0) delivers it.
		service.seekTo(9000);
		idle(0);
		assertEquals(List.of("9000"), positions());
		// Track 0 had about 1 s left, so after 1500 ms it has completed and OFF moves on to track
		// 1.
		idle(1500);
		assertSame(playlist.getItem(1), service.getCurrentItem());
		idle(10000);
		assertSame(playlist.getItem(2), service.getCurrentItem());
		idle(10000);
		// With OFF, finishing the last track stops the service and removes its foreground
		// notification.
		assertTrue(service.isStopped());
		assertEquals(null, shadowOf(service).getLastForegroundNotification());
	}

	/**
	 * Reads EXTRA_SEEK_POSITION as text, with -1 meaning the extra was missing.
	 */
	private List<String> positions() {
		List<String> values = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (AudioService.BROADCAST_POSITION_CHANGED.equals(intent.getAction())) {
				values.add(String.valueOf(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1)));
			}
		}
		return values;
	}

	@Test
	public void pauseHoldsThePositionAndPlayResumesIt() {
		AudioService service = start(AudioService.class, AudioService.ACTION_PLAY, 0);
		idle(3000);
		service.onStartCommand(command(service.getPauseAction(), -1), 0, 2);
		assertTrue(service.isPaused());
		// While paused, the position stays the same across 3 s of idle time.
		int position = service.getCurrentPosition();
		idle(3000);
		assertEquals(position, service.getCurrentPosition());

		// play on the held track resumes it where it was
		service.onStartCommand(command(service.getPlayAction(), 0), 0, 3);
		assertTrue(service.isPlaying());
		assertEquals(position, service.getCurrentPosition());
	}

	@Test
	public void losingAudioFocusPauses() {
		AudioService service = start(AudioService.class, AudioService.ACTION_PLAY, 0);
		AudioManager audioManager = app.getSystemService(AudioManager.class);
		// The shadow AudioManager keeps the last focus request, so its listener can be called
		// directly with a transient loss.
		shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
	}

	@Test
	public void aTrackThatCannotBeOpenedIsReportedAsAnError() {
		// ShadowMediaPlayer throws this IOException when track 1's address is set as the source;
		// the service must then stop and report the track's title.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new IOException("gone"));
		AudioService service = start(AudioService.class, AudioService.ACTION_PLAY, 1);
		assertTrue(service.isStopped());
		assertEquals(List.of("Unable to play Two"), extras(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void playOfAPlaylistNotHeldHasItsManagerLoadItAndThenPlays() throws IOException {
		// The playlist is written to a file first so the manager's load has something to read.
		new Playlist.PlaylistLoader(playlist).save(app, "Audio58836_playlist.json");
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Intent load = Audio58836_PlaylistManager.createLoadIntent(app, "Audio58836_playlist.json");
		// The PLAY names a playlist the new service does not hold, and carries a PendingIntent
		// that starts the manager's load.
		Intent play = command(AudioService.ACTION_PLAY, 2)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1, load, 0));
		service.onStartCommand(play, 0, 1);
		// Nothing plays until the manager has loaded the list.
		assertTrue(service.isStopped());

		// Robolectric records the service start that the PendingIntent sent. Running it through
		// the manager's IntentService performs the load, and the 200 ms idle lets the waiting play
		// prepare track 2.
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(Audio58836_PlaylistManager.class, started).create().handleIntent();
		idle(200);
		assertEquals(playlist.id, service.getPlaylist().id);
		assertEquals(URIS[2], service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
	}

	@Test
	public void soundboardRestartsAPlayingTrackAndPausesWhenAudioBecomesNoisy() {
		// The soundboard has its own play action name.
		SoundboardService service = start(SoundboardService.class, "com.mivorio.dev452380.app450696.soundboard.action.PLAY", 0);
		idle(4000);
		assertTrue(service.getCurrentPosition() >= 4000);
		// Unlike AudioService, a play of the track already playing starts it again from the
		// beginning.
		service.onStartCommand(command(service.getPlayAction(), 0), 0, 2);
		idle(0);
		assertTrue(service.isPlaying());
		assertTrue(service.getCurrentPosition() < 100);

		// The noisy broadcast goes through the application, not the local manager. It pauses
		// playback but keeps the current track.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle(0);
		assertTrue(service.isPaused());
		assertNotNull(service.getCurrentItem());
	}
}
