/*
 * Plays soundboard clips as a service built on AudioService. onStartCommand maps each action
 * string to a base-class playback call, and the action getters return the same strings, so intents
 * built from them come back through that dispatch. Audio focus is taken as transient focus that
 * may duck, through a cached AudioFocusRequest on API 26 and later and by stream type below it. A
 * noisy-audio receiver is registered in onCreate and removed in onDestroy, and it pauses playback
 * through the same dispatch.
 */
package com.mivorio.dev452380.app450696;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	/**
	 * Built lazily by buildAudioFocusRequest and then reused, so requesting and abandoning focus
	 * pass the same request object.
	 */
	protected AudioFocusRequest audioFocusRequest = null;

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

				// Feeds a PAUSE intent straight into onStartCommand rather than going through
				// startService, so the pause happens inside this callback.
				Intent pauseIntent = new Intent("com.mivorio.dev452380.app450696.soundboard.action.PAUSE", null, context, AudioService.class);
				pauseIntent.putExtra("com.mivorio.dev452380.app450696.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	@Override
	final void play(Intent intent) {
		// restart from the beginning if already playing
		if (playbackState == PlaybackState.Playing && player != null && player.supports(PlayerCommand.Command.SEEK_TO)) {
			player.seekTo(0);
		}
		super.play(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev452380.app450696.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.mivorio.dev452380.app450696.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.mivorio.dev452380.app450696.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.mivorio.dev452380.app450696.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.mivorio.dev452380.app450696.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.mivorio.dev452380.app450696.soundboard.action.URL".equals(action)) {
				setUrl(intent);
			} else if ("com.mivorio.dev452380.app450696.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev452380.app450696.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	protected final void onPlayStart() {
	}

	@Override
	protected final void onPlayPause() {
	}

	@Override
	protected final void onPlayStop() {
	}

	@Override
	protected final void onPlayComplete() {
	}

	@Override
	protected final void onMediaUrlChanged(String url) {
	}

	@Override
	protected final void onMetadataChanged(String title, long duration) {
	}

	@Override
	final AudioFocusRequest buildAudioFocusRequest() {
		if (audioFocusRequest == null) {
			// The builder needs API 26, and this class calls the method only from its API 26
			// branches. With setWillPauseWhenDucked, the focus listener receives duck changes
			// instead of the system lowering the volume itself.
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusHelper)
					.build();
		}
		return audioFocusRequest;
	}

	@Override
	final void requestAudioFocus() {
		// No request is made while focus is already held or when there is no helper, and
		// focusState becomes FOCUSED only when the helper reports success. API 26 and later pass
		// the request object, and older versions pass the stream type.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			if (focusState != AudioFocusState.FOCUSED && focusHelper != null) {
				boolean result = focusHelper.requestFocus(buildAudioFocusRequest());

				if (result) {
					focusState = AudioFocusState.FOCUSED;
				}
			}
		} else if (focusState != AudioFocusState.FOCUSED && focusHelper != null) {
			boolean result = focusHelper.requestFocus(AudioManager.STREAM_MUSIC);

			if (result) {
				focusState = AudioFocusState.FOCUSED;
			}
		}
	}

	@Override
	final void abandonAudioFocus() {
		// Mirrors requestAudioFocus: focus is released only when held, and focusState drops to
		// UNFOCUSED only if the helper reports success.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			if (focusState == AudioFocusState.FOCUSED && focusHelper != null) {
				if (focusHelper.abandonFocus(buildAudioFocusRequest())) {
					focusState = AudioFocusState.UNFOCUSED;
				}
			}
		} else if (focusState == AudioFocusState.FOCUSED && focusHelper != null) {
			if (focusHelper.abandonFocus()) {
				focusState = AudioFocusState.UNFOCUSED;
			}
		}
	}

	@Override
	final int getStartMode() {
		return START_STICKY;
	}

	@Override
	final int getStopMode() {
		return START_NOT_STICKY;
	}

	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev452380.app450696.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev452380.app450696.soundboard.action.REWIND";
	}

	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev452380.app450696.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev452380.app450696.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev452380.app450696.soundboard.action.STOP";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Exceptions from registering are swallowed, so the service still starts without the
			// receiver.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// The catch also absorbs unregistering a receiver whose registration failed.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		// The notification text is the track title followed by the "playing" string resource in
		// parentheses.
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}
}
