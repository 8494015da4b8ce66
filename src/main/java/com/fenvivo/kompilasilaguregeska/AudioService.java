package com.fenvivo.kompilasilaguregeska;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it, and broadcasts what the screens show: the
 * playback state, the position while playing, the track's title and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	//	Whether the audio focus is held
	enum LoadState {
		Released,
		Acquired
	}

	static final class PlayerCapabilities {
		enum PlayerCapability {
			SEEK_TO
		}
	}

	/**
	 * Android's player for one track; a live stream can't seek.
	 */
	static class Player extends MediaPlayer {
		private final boolean seekable;

		Player(boolean seekable) {
			this.seekable = seekable;
		}

		boolean hasCapability(PlayerCapabilities.PlayerCapability capability) {
			return seekable;
		}
	}

	/**
	 * The audio focus; losing it pauses playback, and the next refresh asks again.
	 */
	class AudioFocus implements AudioManager.OnAudioFocusChangeListener {
		boolean acquire(int streamType) {
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange < 0) {
				loadState = LoadState.Released;
				pauseIfPlaying();
			}
		}
	}

	Player player;
	AudioFocus audioFocus;
	LoadState loadState = LoadState.Released;
	PlaybackState playbackState = PlaybackState.Stopped;
	//	The track to start from when a PLAY intent names none
	int trackIndex;
	private boolean autoPlay;
	private Playlist playlist;
	//	The track the player holds
	private AudioItem loadedItem;
	private String notificationText;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (isPlaying()) {
				send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		audioFocus = new AudioFocus();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The screens cast the binder and call this service directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (getPlayAction().equals(action))
				play(intent);
			else if (getPauseAction().equals(action))
				pause(true);
			else if (getSkipAction().equals(action))
				skip();
			else if (getStopAction().equals(action))
				stop();
			else if (getRewindAction().equals(action))
				rewind();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	/**
	 * Plays the track whose index the intent carries, else the playlist's current one, else the
	 * one at trackIndex. The track the player already holds goes on, or resumes when paused.
	 */
	void play(Intent intent) {
		if (playlist == null) {
			return;
		}
		int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
		if (!playlist.isValidIndex(index)) {
			index = trackIndex;
		}
		if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			AudioItem item = playlist.getItem(index);
			if (item != loadedItem) {
				load(item);
			}
			else if (playbackState == PlaybackState.Paused) {
				setState(PlaybackState.Playing);
				updateNotification();
			}
		}
	}

	void pause(boolean updateNotification) {
		if (playbackState == PlaybackState.Playing) {
			setState(PlaybackState.Paused);
			if (updateNotification)
				updateNotification();
		}
	}

	//	pause(true) itself does nothing unless playing
	void pauseIfPlaying() {
		pause(true);
	}

	void playIfPaused(Intent intent) {
		if (isPaused())
			play(intent);
	}

	/**
	 * Moves on to the next track and plays it; at the last one only ALL_TRACKS goes on.
	 */
	void skip() {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
			load(playlist.getCurrentItem());
	}

	/**
	 * Goes back to the previous track and plays it; at the first one, back to its start.
	 */
	void rewind() {
		if (playlist != null && playlist.previous())
			load(playlist.getCurrentItem());
		else
			seekTo(0);
	}

	void stop() {
		release();
		loadedItem = null;
		setState(PlaybackState.Stopped);
		updateNotification();
	}

	/**
	 * Plays the URL that the intent carries as its data.
	 */
	void loadUrl(Intent intent) {
		Uri url = intent.getData();
		if (url != null)
			load(new AudioItem(url.toString(), url.getLastPathSegment(), null, Playlist.TrackType.REMOTE));
	}

	private void load(AudioItem item) {
		release();
		loadedItem = item;
		requestAudioFocus();
		player = new Player(!item.type.isLive());
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(getAudioUsage()).setContentType(getAudioContentType()).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				AssetFileDescriptor file = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
			}
			else {
				player.setDataSource(item.uri);
			}
		}
		catch (IOException | RuntimeException e) {
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return;
		}
		onSourceChanged(item.uri);
		// The title is the new track's before the screens hear of Preparing.
		setState(PlaybackState.Preparing);
		send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTitle()));
		player.prepareAsync();
	}

	private void release() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		setState(PlaybackState.Playing);
		showNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		onStreamInfo(getTitle(), getDuration());
	}

	/**
	 * Plays the next track, the same one under ONE_TRACK, or stops after the last one.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		onPlaybackCompleted();
		if (playlist != null && loadedItem == playlist.getCurrentItem() && playlist.advance(Playlist.AdvanceReason.COMPLETED))
			load(playlist.getCurrentItem());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		String title = getTitle();
		stop();
		send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
		return true;
	}

	/**
	 * Playing starts the player and Paused pauses it; every state is broadcast.
	 */
	void setState(PlaybackState state) {
		playbackState = state;
		if (playlist != null)
			playlist.playbackState = state;
		if (state == PlaybackState.Playing) {
			player.start();
			handler.removeCallbacks(positionUpdater);
			handler.post(positionUpdater);
			onPlaybackStarted();
		}
		else if (state == PlaybackState.Paused) {
			player.pause();
			onPlaybackPaused();
		}
		else if (state == PlaybackState.Stopped) {
			onPlaybackStopped();
		}
		send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
	}

	void showNotification(String text) {
		notificationText = text;
		updateNotification();
	}

	/**
	 * Shows the notification while a track is loaded, and removes it once stopped.
	 */
	void updateNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (playbackState == PlaybackState.Stopped || notificationText == null) {
			notificationManager.cancel(NOTIFICATION_ID);
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			notificationManager.createNotificationChannel(new NotificationChannel(PREFIX + "audio", getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
		notificationManager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, PREFIX + "audio")
				.setSmallIcon(isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setOngoing(isPlaying())
				.build());
	}

	/**
	 * Asks for the audio focus of the music stream before each track.
	 */
	void requestAudioFocus() {
		loadState = audioFocus.acquire(AudioManager.STREAM_MUSIC) ? LoadState.Acquired : LoadState.Released;
	}

	int getAudioUsage() {
		return AudioAttributes.USAGE_MEDIA;
	}

	int getAudioContentType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

	protected void onPlaybackStarted() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackStopped() {
	}

	protected void onStreamInfo(String title, long duration) {
	}

	protected void onSourceChanged(String url) {
	}

	protected void onPlaybackCompleted() {
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getSkipAction() {
		return PREFIX + "audio.action.SKIP";
	}

	public String getRewindAction() {
		return PREFIX + "audio.action.REWIND";
	}

	/**
	 * Keeps this very instance, so the screen and the service share its index and state.
	 */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (autoPlay && playlist != null && playlist.isValidIndex(trackIndex)) {
			playlist.setCurrentIndex(trackIndex);
			load(playlist.getCurrentItem());
		}
	}

	Playlist getPlaylist() {
		return playlist;
	}

	//	Whether a playlist handed over starts playing at trackIndex
	void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * The loaded track's title, or the no_track text.
	 */
	public String getTitle() {
		return loadedItem != null && loadedItem.title != null && loadedItem.title.length() > 0 ? loadedItem.title : getString(R.string.no_track);
	}

	AudioItem getCurrentItem() {
		return loadedItem;
	}

	PlaybackState getPlaybackState() {
		return playbackState;
	}

	//	A track is ready: its position and duration can be read
	boolean hasTrack() {
		return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
	}

	boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	//	Playing from a URL rather than from the app
	boolean isStreaming() {
		return loadedItem != null && loadedItem.isStream();
	}

	/**
	 * In milliseconds; -1 while unknown.
	 */
	int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	void seekTo(int position) {
		if (hasTrack() && player.hasCapability(PlayerCapabilities.PlayerCapability.SEEK_TO))
			player.seekTo(position);
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private static final String PREFIX = "com.fenvivo.kompilasilaguregeska.";
	private static final int NOTIFICATION_ID = 1;
}
