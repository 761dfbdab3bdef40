/*
 * Runs playback as a service that screens both start and bind. Commands come in as onStartCommand
 * intents or as direct calls, and each track goes through startTrack: it releases the old Player,
 * builds a new MediaPlayer wrapper, asks for audio focus and prepares the track asynchronously.
 * Player's callbacks then start the track, move along the playlist when a track ends, or stop on
 * error; every state change is copied into the playlist and broadcast locally. A PLAY for a
 * playlist not yet held is parked in the autoPlay fields until a manager hook or setPlaylist
 * delivers it, and the static running reference lets those hooks reach the live instance.
 */
package com.mivorio.dev452380.app450696;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist with MediaPlayer. The playlist screens start and bind it, hand it
 * their playlist and send it PLAY, PAUSE, STOP, SKIP (next) and REWIND (previous); it holds audio
 * focus while playing, shows a foreground notification and tells the screens what happens through
 * local broadcasts.
 */
public class AudioService extends Service {
	/**
	 * Preparing lasts from prepareAsync until Player.onPrepared starts the track; a pause in
	 * between gives Paused while the MediaPlayer is still preparing.
	 */
	public enum PlaybackState { Playing, Paused, Stopped, Preparing }

	/**
	 * Lets requestAudioFocus and abandonAudioFocus skip calls that would change nothing; a focus
	 * loss sets it back to UNFOCUSED.
	 */
	enum AudioFocusState { FOCUSED, UNFOCUSED }

	/** What a player can be asked to do besides playing and pausing. */
	static class PlayerCommand {
		enum Command { SEEK_TO }
	}

	/**
	 * Every action, extra and broadcast name below is this prefix plus a suffix, e.g. ACTION_PLAY
	 * ends in audio.action.PLAY.
	 */
	private static final String P = "com.mivorio.dev452380.app450696.";
	static final String ACTION_START = P + "audio.action.START";
	static final String ACTION_PLAY = P + "audio.action.PLAY";
	static final String ACTION_PAUSE = P + "audio.action.PAUSE";
	static final String ACTION_STOP = P + "audio.action.STOP";
	static final String ACTION_SKIP = P + "audio.action.SKIP";
	static final String ACTION_REWIND = P + "audio.action.REWIND";
	static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
	static final String EXTRA_TITLE = P + "extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = P + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = P + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = P + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = P + "extra.ERROR_MESSAGE";
	/**
	 * These go out only through send, that is LocalBroadcastManager, so only receivers in this
	 * process get them.
	 */
	static final String BROADCAST_STATE_CHANGED = P + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = P + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = P + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = P + "broadcast.ERROR";

	/**
	 * startForeground always uses the same notification id, so each update replaces the one
	 * notification instead of adding another.
	 */
	static final String CHANNEL_ID = "audio_playback";
	static final int NOTIFICATION_ID = 1;

	/** The service that is running, for the playlist managers' static hooks. */
	private static WeakReference<AudioService> running = new WeakReference<>(null);

	/**
	 * The index a PLAY waits to play until its playlist arrives (see setAutoPlay); the screens
	 * set it back to 0 whenever they hand over a playlist or take over the controls.
	 */
	public int startIndex = 0;
	/** A PLAY is waiting for the playlist awaitedPlaylistId, to play startIndex from it. */
	private boolean autoPlay;
	/**
	 * Set together by play when it parks a request; awaitedTitle names the track once setPlaylist
	 * starts it.
	 */
	private String awaitedPlaylistId;
	private String awaitedTitle;

	/**
	 * Written only by setPlaybackState, which also copies it into the playlist and broadcasts it.
	 */
	PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * Null before the first track and after releasePlayer; a new Player is built for every track
	 * and never reused.
	 */
	Player player;
	AudioFocusState focusState = AudioFocusState.UNFOCUSED;
	AudioFocusHelper focusHelper = new AudioFocusHelper();
	private AudioFocusRequest focusRequest;

	private Playlist playlist;
	private AudioItem currentItem;
	private String trackTitle = "";
	private String nowPlayingText = "";
	/**
	 * Read only by updateNotification, so a setNotificationText shows only after the next
	 * updateNotification.
	 */
	private String notificationText = "";
	/**
	 * Taken from the PLAYER_TYPE extra of START and PLAY, kept when the extra is missing, and
	 * echoed in every state broadcast.
	 */
	private int playerType;

	/** The MediaPlayer of the current track, and what it can do. */
	class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		final MediaPlayer mediaPlayer = new MediaPlayer();
		/**
		 * A live player reports its duration as -1 and refuses seeking.
		 */
		final boolean live;
		/**
		 * Set once, by onPrepared; hasTrack, seeking and resume all depend on it.
		 */
		boolean prepared;
		/**
		 * Cleared by a pause during preparation and set again by resume; onPrepared reads it once.
		 */
		boolean startWhenPrepared = true;

		Player(boolean live) {
			this.live = live;
			mediaPlayer.setAudioAttributes(getAudioAttributes());
			// Keeps the CPU running while the MediaPlayer plays, so playback continues with the
			// screen off.
			mediaPlayer.setWakeMode(AudioService.this, PowerManager.PARTIAL_WAKE_LOCK);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
		}

		/** A live stream has no position to seek to. */
		boolean supports(PlayerCommand.Command command) {
			// SEEK_TO is the only command, so the argument is not checked; before onPrepared
			// nothing is supported.
			return prepared && !live;
		}

		void seekTo(int position) {
			mediaPlayer.seekTo(position);
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			prepared = true;
			// Reported before the start check, so a track paused during preparation still reports
			// its metadata.
			onMetadataChanged(trackTitle, live ? -1 : mp.getDuration());
			// a pause while preparing leaves the prepared track paused
			if (startWhenPrepared) {
				mp.start();
				onPlayStart();
				// Qualified because Player has its own onPrepared; the service's version moves to
				// Playing and shows the notification.
				AudioService.this.onPrepared(mp);
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			onPlayComplete();
			// With ONE_TRACK the same MediaPlayer is rewound and restarted, without a new prepare
			// or a track broadcast; a live stream cannot seek, so it falls through to the next
			// branch.
			if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK && supports(PlayerCommand.Command.SEEK_TO)) {
				seekTo(0);
				mp.start();
			} else if (playlist != null && AudioItem.areSame(currentItem, playlist.getCurrentItem())
					&& playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				// advance wraps under ALL_TRACKS and stays on the last track under OFF; a URL
				// played outside the playlist just stops
				startTrack(playlist.getCurrentIndex(), null);
			} else {
				// Reached at the end of a URL from setUrl, for a track that is no longer the
				// playlist's current one, or when advance answers false; stop also ends the
				// service.
				stop();
			}
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			fail();
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion, which could start the next track.
			return true;
		}
	}

	/** Requests and abandons audio focus, and pauses playback when another app takes it. */
	class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
		private AudioManager audioManager() {
			return (AudioManager) getSystemService(AUDIO_SERVICE);
		}

		boolean requestFocus(AudioFocusRequest request) {
			return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocus(int streamType) {
			// The legacy request passes this helper as the listener, so focus losses reach
			// onAudioFocusChange just as they do with the request built in buildAudioFocusRequest.
			return audioManager().requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request) {
			return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			// gains are positive, losses (for good, for a while, or for ducking) negative
			if (focusChange > 0) {
				focusState = AudioFocusState.FOCUSED;
			} else {
				focusState = AudioFocusState.UNFOCUSED;
				// Pauses without abandoning focus; because focusState is already UNFOCUSED, a
				// later resume asks for focus again.
				pauseIfPlaying();
			}
		}
	}

	/** A playlist manager loaded a saved playlist: the service takes it if a PLAY waits for it. */
	static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/** A playlist manager expanded a playlist: the service takes it if a PLAY waits for it. */
	static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist playlist) {
		// the managers call from their worker thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// running is weak and may already be cleared; a service that is gone, or that
				// waits for another playlist, ignores the hand-over.
				AudioService service = running.get();
				if (service != null && service.awaits(playlist)) {
					service.setPlaylist(playlist);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = new WeakReference<>(this);
	}

	@Override
	public void onDestroy() {
		// Frees the MediaPlayer and gives focus back even when the service is destroyed without
		// stop.
		releasePlayer();
		abandonAudioFocus();
		// A newer instance may already have replaced running in its own onCreate, so only this
		// instance's entry is cleared.
		if (running.get() == this) {
			running = new WeakReference<>(null);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent; nothing runs then, and the Stopped state
		// answers START_NOT_STICKY.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_START.equals(action)) {
				playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			} else if (ACTION_PLAY.equals(action)) {
				play(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				pause(true);
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_SKIP.equals(action)) {
				skip();
			} else if (ACTION_REWIND.equals(action)) {
				rewind();
			}
		}
		// Chosen after the command has run: STOP leaves Stopped, which gives START_NOT_STICKY,
		// while a PLAY that starts a track leaves Preparing, which gives START_STICKY.
		return playbackState == PlaybackState.Stopped ? getStopMode() : getStartMode();
	}

	/** onStartCommand's result while a track is playing, paused or preparing. */
	int getStartMode() {
		return START_STICKY;
	}

	/** onStartCommand's result while stopped. */
	int getStopMode() {
		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX of the playlist (its current track without one). The track already held
	 * goes on, or resumes when paused. A PLAYLIST_ID the service does not hold (the auto-play
	 * after a download) has PLAYLIST_LOAD_INTENT load it, and the track plays once its manager
	 * hands it over.
	 */
	void play(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		// -1 means there was no TRACK_INDEX; it is resolved against the playlist below, or stored
		// as startIndex while waiting.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String title = intent.getStringExtra(EXTRA_TITLE);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A PLAYLIST_ID that differs from the held playlist's id parks the request; with no id,
		// the held playlist is used.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			awaitedPlaylistId = playlistId;
			awaitedTitle = title;
			startIndex = index;
			autoPlay = true;
			PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (load != null) {
				try {
					load.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent can never deliver the playlist, so the wait is
					// dropped.
					autoPlay = false;
				}
			}
			// Returns even without a load intent; the track then plays only once a manager hook or
			// setPlaylist brings the playlist.
			return;
		}
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			// A playlist whose current index is -1 starts at track 0.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// Only a prepared track counts as held, so a track paused while still preparing is started
		// over by startTrack.
		if (hasTrack() && AudioItem.areSame(item, currentItem)) {
			// For the same track only the index is synced, and a paused track resumes; a playing
			// one is left alone.
			playlist.setCurrentIndex(index);
			if (playbackState == PlaybackState.Paused) {
				resume();
			}
		} else {
			startTrack(index, title);
		}
	}

	/** Plays the playlist's track at index from its start; title, when given, names it. */
	private void startTrack(int index, String title) {
		// The index is set first, so completion, skip and rewind continue from this track.
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// A null or empty title falls back to the item's own title, e.g. "" gives item.title.
		startTrack(item, playlist.folder, title != null && title.length() > 0 ? title : item.title);
	}

	private void startTrack(AudioItem item, String folder, String title) {
		// The previous MediaPlayer is released before the new one is built, so only one player
		// exists at a time.
		releasePlayer();
		currentItem = item;
		// A null title falls back to the item's uri.
		trackTitle = title != null ? title : item.uri;
		player = new Player(item.type != null && item.type.isLiveStream());
		try {
			if (item.isAsset()) {
				// An asset opens as a descriptor into the APK, and the offset and length pick the
				// track out of it; the caller may close the descriptor once setDataSource returns.
				AssetFileDescriptor fd = getAssets().openFd(folder + "/" + item.uri);
				player.mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.mediaPlayer.setDataSource(item.uri);
			}
		} catch (IOException | IllegalArgumentException e) {
			// A bad path or URI stops the service and broadcasts the error before Preparing is
			// ever sent.
			fail();
			return;
		}
		onMediaUrlChanged(item.uri);
		send(new Intent(BROADCAST_TRACK_CHANGED));
		setNowPlayingText(trackTitle);
		requestAudioFocus();
		// The state is set before prepareAsync, so it comes before the Playing state that the
		// prepared callback sets.
		setPlaybackState(PlaybackState.Preparing);
		player.mediaPlayer.prepareAsync();
	}

	private void resume() {
		requestAudioFocus();
		// A prepared player starts at once, by the same steps as Player.onPrepared; an unprepared
		// one starts when onPrepared arrives.
		if (player.prepared) {
			player.mediaPlayer.start();
			onPlayStart();
			onPrepared(player.mediaPlayer);
		} else {
			player.startWhenPrepared = true;
			setPlaybackState(PlaybackState.Preparing);
		}
	}

	/** Pauses the playing or preparing track; abandonFocus gives audio focus back as well. */
	void pause(boolean abandonFocus) {
		// Playing pauses the MediaPlayer, Preparing only cancels the start that onPrepared would
		// make, and Paused or Stopped returns without a broadcast.
		if (playbackState == PlaybackState.Playing) {
			player.mediaPlayer.pause();
		} else if (playbackState == PlaybackState.Preparing) {
			player.startWhenPrepared = false;
		} else {
			return;
		}
		setPlaybackState(PlaybackState.Paused);
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
		updateNotification();
		if (abandonFocus) {
			abandonAudioFocus();
		}
		onPlayPause();
	}

	/** Pauses without giving up audio focus, as when another app takes it. */
	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing) {
			pause(false);
		}
	}

	void playIfPaused(Intent intent) {
		// Does nothing unless Paused; then play either resumes the held track or starts the
		// intent's track.
		if (playbackState == PlaybackState.Paused) {
			play(intent);
		}
	}

	void stop() {
		releasePlayer();
		currentItem = null;
		setPlaybackState(PlaybackState.Stopped);
		setNowPlayingText("");
		abandonAudioFocus();
		// Removes the notification; stopSelf then ends the started service, though a bound screen
		// keeps it alive until it unbinds.
		stopForeground(true);
		onPlayStop();
		stopSelf();
	}

	/** Next track. */
	void skip() {
		// When advance answers false, the player is left as it is.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			startTrack(playlist.getCurrentIndex(), null);
		}
	}

	/** Previous track. */
	void rewind() {
		// When previous answers false, nothing changes.
		if (playlist != null && playlist.previous()) {
			startTrack(playlist.getCurrentIndex(), null);
		}
	}

	/** Plays the URL in the intent's data, outside the playlist; TITLE names it. */
	void setUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			// The item has no folder, and the playlist's current index is left untouched.
			startTrack(new AudioItem(url, null, null, AudioItem.TrackType.REMOTE), null, intent.getStringExtra(EXTRA_TITLE));
		}
	}

	/** The player is running: the playing state and its notification. */
	public void onPrepared(MediaPlayer mp) {
		// Called both by Player.onPrepared and by resume, so it runs every time playback starts or
		// restarts.
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}

	/** The track cannot be played: stop, and tell the screens why. */
	private void fail() {
		String message = getString(R.string.unable_to_play, trackTitle);
		stop();
		send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void releasePlayer() {
		if (player != null) {
			player.mediaPlayer.release();
			// Nulled so that hasTrack and the other getters see that no track is held.
			player = null;
		}
	}

	/** Hooks for a subclass: playback started, paused, stopped, a track completed. */
	protected void onPlayStart() {
	}

	protected void onPlayPause() {
	}

	protected void onPlayStop() {
	}

	protected void onPlayComplete() {
	}

	/** Hook for a subclass: a new track's address, before it is prepared. */
	protected void onMediaUrlChanged(String url) {
	}

	/** Hook for a subclass: the prepared track's title and duration (ms, -1 for a live stream). */
	protected void onMetadataChanged(String title, long duration) {
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	/** Built once, because focus must be abandoned with the request that gained it. */
	AudioFocusRequest buildAudioFocusRequest() {
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(focusHelper)
					.build();
		}
		return focusRequest;
	}

	void requestAudioFocus() {
		if (focusState == AudioFocusState.FOCUSED) {
			return;
		}
		// Android O and later use the AudioFocusRequest API; older releases use the stream-based
		// call.
		boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? focusHelper.requestFocus(buildAudioFocusRequest()) : focusHelper.requestFocus(AudioManager.STREAM_MUSIC);
		// A refused request leaves the state UNFOCUSED, so the next start asks again.
		if (granted) {
			focusState = AudioFocusState.FOCUSED;
		}
	}

	void abandonAudioFocus() {
		if (focusState != AudioFocusState.FOCUSED) {
			return;
		}
		boolean done = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? focusHelper.abandonFocus(buildAudioFocusRequest()) : focusHelper.abandonFocus();
		// If abandoning fails, the state stays FOCUSED and the next call tries again.
		if (done) {
			focusState = AudioFocusState.UNFOCUSED;
		}
	}

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			// A playlist replaced by setPlaylist keeps the last state it was given.
			playlist.playbackState = state;
		}
		send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
	}

	private void send(Intent intent) {
		// Every category of an intent has to appear in a receiver's IntentFilter, so receivers
		// must list CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	void setNotificationText(String text) {
		notificationText = text;
	}

	/** Shows the notification text in the foreground notification. */
	void updateNotification() {
		// Creating a channel that already exists changes nothing, so every update can call this;
		// IMPORTANCE_LOW shows the notification without sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setOngoing(true)
				.build();
		// The first call makes the service foreground; later calls with the same id replace the
		// shown notification.
		startForeground(NOTIFICATION_ID, notification);
	}

	String getTrackTitle() {
		return trackTitle;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the playlist; one a PLAY waits for plays the awaited track. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// autoPlay is cleared before starting, so a second hand-over of the same playlist does not
		// restart the track.
		if (awaits(playlist) && playlist.isValidIndex(startIndex)) {
			autoPlay = false;
			startTrack(startIndex, awaitedTitle);
		}
	}

	/** A PLAY waits for this playlist. */
	private boolean awaits(Playlist playlist) {
		// A playlist without an id can never be awaited.
		return autoPlay && playlist != null && playlist.id != null && playlist.id.equals(awaitedPlaylistId);
	}

	/** False drops a PLAY that waits for its playlist. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	/** A track is prepared (playing or paused). */
	public boolean hasTrack() {
		return player != null && player.prepared;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** The track comes over the network (a remote file or a live stream), not from the assets. */
	public boolean isStreaming() {
		// Also needs a player, so it turns false once stop has released it.
		return player != null && currentItem != null && !currentItem.isAsset();
	}

	/** Position in ms, -1 when no track is prepared. */
	public int getCurrentPosition() {
		return hasTrack() ? player.mediaPlayer.getCurrentPosition() : -1;
	}

	/** Duration in ms, -1 when no track is prepared or it is a live stream. */
	public int getDuration() {
		return hasTrack() && !player.live ? player.mediaPlayer.getDuration() : -1;
	}

	public void seekTo(int position) {
		// Only a prepared, non-live track seeks; otherwise no position broadcast is sent.
		if (player != null && player.supports(PlayerCommand.Command.SEEK_TO)) {
			player.seekTo(position);
			send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist the repeat mode reads OFF, and setRepeatMode has nothing to change.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getSkipAction() {
		return ACTION_SKIP;
	}

	public String getRewindAction() {
		return ACTION_REWIND;
	}
}
