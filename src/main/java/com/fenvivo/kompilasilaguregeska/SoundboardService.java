/*
 * A sound board player built on AudioService. Each start intent's action is matched against fixed
 * action strings and routed to the inherited play, pause, skip, stop, rewind, URL-loading,
 * pause-if-playing and play-if-paused methods. When MediaPlayer finishes preparing, the state
 * becomes Playing and a notification showing the title is posted. The playback and stream
 * callbacks are empty and final, so none of those events trigger work here. Audio is described to
 * the system as media usage with music content.
 */
package com.fenvivo.kompilasilaguregeska;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is returned for each bind.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// The state is set to Playing before the notification is built from the title.
		setState(PlaybackState.Playing);
		showNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or an action that matches none of the strings below, does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (PLAY_ACTION.equals(action))
				play(intent);
			else if (PAUSE_ACTION.equals(action))
				pause(true);
			else if (SKIP_ACTION.equals(action))
				skip();
			else if (STOP_ACTION.equals(action))
				stop();
			else if (REWIND_ACTION.equals(action))
				rewind();
			else if ("com.fenvivo.kompilasilaguregeska.soundboard.action.URL".equals(action))
				loadUrl(intent);
			else if ("com.fenvivo.kompilasilaguregeska.soundboard.action.PAUSE_IF_PLAYING".equals(action))
				pauseIfPlaying();
			else if ("com.fenvivo.kompilasilaguregeska.soundboard.action.PLAY_IF_PAUSED".equals(action))
				playIfPaused(intent);
		}

		// If the system kills the service, it is not recreated until another start command
		// arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Pressing play while already playing restarts the sound from the beginning, but only when the
	 * player reports it can seek. Otherwise super.play gets the intent unchanged.
	 */
	@Override
	final void play(Intent intent) {
		// rewind if already playing
		if (playbackState == PlaybackState.Playing && player != null && player.hasCapability(PlayerCapabilities.PlayerCapability.SEEK_TO))
			player.seekTo(0);

		super.play(intent);
	}

	/**
	 * These base-class hooks are overridden as empty and final, so this service ignores those
	 * events and subclasses cannot add behavior to them.
	 */
	@Override
	protected final void onPlaybackStarted() {

	}

	@Override
	protected final void onPlaybackPaused() {

	}

	@Override
	protected final void onPlaybackStopped() {

	}

	@Override
	protected final void onStreamInfo(String title, long duration) {

	}

	@Override
	protected final void onSourceChanged(String url) {

	}

	@Override
	protected final void onPlaybackCompleted() {

	}

	@Override
	final int getAudioUsage() {
		return AudioAttributes.USAGE_MEDIA;
	}

	@Override
	final int getAudioContentType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

	@Override
	final void requestAudioFocus() {
		// Acquiring is only tried until it succeeds. A false result leaves loadState unchanged, so
		// the next request tries again.
		if (loadState != LoadState.Acquired && audioFocus != null) {
			// Focus is requested for the music stream.
			if (audioFocus.acquire(AudioManager.STREAM_MUSIC))
				loadState = LoadState.Acquired;
		}
	}

	/**
	 * These getters return the same action strings that onStartCommand dispatches on.
	 */
	@Override
	public final String getPlayAction() {
		return PLAY_ACTION;
	}

	@Override
	public final String getPauseAction() {
		return PAUSE_ACTION;
	}

	@Override
	public final String getStopAction() {
		return STOP_ACTION;
	}

	@Override
	public final String getSkipAction() {
		return SKIP_ACTION;
	}

	@Override
	public final String getRewindAction() {
		return REWIND_ACTION;
	}

	private static final String PLAY_ACTION = "com.fenvivo.kompilasilaguregeska.soundboard.action.PLAY";
	private static final String PAUSE_ACTION = "com.fenvivo.kompilasilaguregeska.soundboard.action.PAUSE";
	private static final String SKIP_ACTION = "com.fenvivo.kompilasilaguregeska.soundboard.action.SKIP";
	private static final String STOP_ACTION = "com.fenvivo.kompilasilaguregeska.soundboard.action.STOP";
	private static final String REWIND_ACTION = "com.fenvivo.kompilasilaguregeska.soundboard.action.REWIND";
}
