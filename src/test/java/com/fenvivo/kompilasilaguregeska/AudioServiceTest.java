/*
 * Tests AudioService and SoundboardService directly. bind builds a service, takes it from its
 * binder and gives it a playlist. send calls onStartCommand with an action and an optional track
 * index, then runs the UI thread's due work. idle moves that thread's clock forward. A receiver
 * registered before each test records every broadcast and also collects the state names of
 * STATE_CHANGED broadcasts in states. takeStates hands those states out and clears them, so each
 * assertion sees only the states since the last call.
 */
package com.fenvivo.kompilasilaguregeska;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String PREFIX = "com.fenvivo.kompilasilaguregeska.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> states = new ArrayList<>();
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp()
	{
		//	Robolectric's player stands in for the device's: every track lasts two seconds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "ERROR"})
		{
			filter.addAction(PREFIX + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
				if (intent.getAction().endsWith("STATE_CHANGED"))
				{
					states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
				}
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Binds the service as a screen does and hands it the tracks of Audio273130: three bundled ones,
	 * then a remote song, a live stream and the podcast's two episodes.
	 */
	@SuppressWarnings("unchecked")
	private <T extends AudioService> T bind(Class<T> service, Playlist.RepeatMode repeatMode) throws IOException
	{
		// The service is built and created through Robolectric but never started; the test reaches
		// it only through the object its binder returns.
		T bound = ((ServiceBinder<T>) Robolectric.buildService(service).create().get().onBind(new Intent())).serviceRef.get();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.playlistId = "Audio273130/playlist_756486_495624_273130";
		builder.repeatMode = repeatMode;
		// The remote host runs only while the tracks are added, and it is closed before the
		// service plays anything.
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			bound.setPlaylist(builder.addTracks(app, R.array.Audio273130_track_files, R.array.Audio273130_track_titles,
					R.array.Audio273130_track_descriptions, R.array.Audio273130_track_types).build());
		}
		return bound;
	}

	private void send(AudioService service, String action, Integer index)
	{
		// An explicit intent for the service's own class, handed straight to onStartCommand with
		// start id 1 and not through the system.
		Intent intent = new Intent(action, null, app, service.getClass());
		if (index != null)
		{
			intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
		}
		service.onStartCommand(intent, 0, 1);
		// idle(0) runs whatever is already due on the UI thread without moving its clock.
		idle(0);
	}

	private static void idle(long millis)
	{
		// idleFor moves the UI thread's clock forward by millis and runs each task that falls due
		// in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private List<String> takeStates()
	{
		List<String> taken = new ArrayList<>(states);
		states.clear();
		return taken;
	}

	@Test
	public void playsTheChosenBundledTrack() throws Exception
	{
		AudioService service = bind(AudioService.class, Playlist.RepeatMode.OFF);
		send(service, service.getPlayAction(), 1);

		// Preparing and Playing both arrive within send's idle(0), because setUp gives the player
		// a preparation delay of 0.
		assertEquals(Arrays.asList("Preparing", "Playing"), takeStates());
		assertEquals("Track two", service.getTitle());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertSame(AudioService.PlaybackState.Playing, service.getPlaylist().playbackState);
		idle(1200);
		// After 1200 ms of the two-second track, the position and at least one position broadcast
		// have passed 1000; a broadcast without SEEK_POSITION reads as -1 and so never matches.
		assertTrue(service.getPosition() >= 1000);
		assertTrue(broadcasts.stream().anyMatch(b -> b.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1) >= 1000));
	}

	@Test
	public void pausesResumesSeeksMovesAndStops() throws Exception
	{
		AudioService service = bind(AudioService.class, Playlist.RepeatMode.OFF);
		send(service, service.getPlayAction(), 1);
		idle(500);
		send(service, service.getPauseAction(), null);
		int paused = service.getPosition();
		idle(500);
		assertEquals(paused, service.getPosition());
		send(service, service.getPlayAction(), 1);
		// Playing the same index again after a pause resumes it: the states go Paused then
		// Playing, with no new Preparing.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), takeStates());

		service.seekTo(1500);
		idle(0);
		assertEquals(1500, service.getPosition());

		send(service, service.getSkipAction(), null);
		assertEquals("Track three", service.getTitle());
		send(service, service.getRewindAction(), null);
		assertEquals("Track two", service.getTitle());

		send(service, service.getStopAction(), null);
		assertTrue(service.isStopped());
		// Once stopped, the position reads -1 and the title falls back to the no_track string.
		assertEquals(-1, service.getPosition());
		assertEquals(app.getString(R.string.no_track), service.getTitle());

		//	A track that can't be opened ends in an error and Stopped
		service.getPlaylist().tracks.add(new AudioItem("missing.wav", "Missing", null, Playlist.TrackType.ASSET));
		broadcasts.clear();
		// The last index is the track just appended, whose asset file does not exist.
		send(service, service.getPlayAction(), service.getPlaylist().size() - 1);
		assertTrue(service.isStopped());
		assertEquals("Unable to play Missing", broadcasts.get(broadcasts.size() - 1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void followsTheRepeatModeAtTheEndOfATrack() throws Exception
	{
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values())
		{
			AudioService service = bind(AudioService.class, mode);
			send(service, service.getPlayAction(), 0);
			// 2100 ms outlasts the two-second track, so the end of the track has been handled by
			// then.
			idle(2100);
			// Only ONE_TRACK replays track one, and every other mode moves on to track two; the
			// mode's name is the assertion message, so a failure names the mode.
			assertEquals(mode.name(), mode == Playlist.RepeatMode.ONE_TRACK ? "Track one" : "Track two", service.getTitle());

			int last = service.getPlaylist().size() - 1;
			send(service, service.getPlayAction(), last);
			// Clears the states from starting the last track, so the list below holds only what
			// the track's end caused.
			takeStates();
			idle(2100);
			if (mode == Playlist.RepeatMode.OFF)
			{
				assertEquals(Arrays.asList("Stopped"), takeStates());
			}
			else
			{
				assertEquals(mode.name(), Arrays.asList("Preparing", "Playing"), takeStates());
				// At the end of the last track, ONE_TRACK stays on it and every other repeating
				// mode wraps to index 0.
				assertEquals(mode.name(), mode == Playlist.RepeatMode.ONE_TRACK ? last : 0, service.getPlaylist().getCurrentIndex());
			}
			// Each mode binds a fresh service, and this one is destroyed before the next mode
			// runs.
			service.onDestroy();
		}
	}

	@Test
	public void soundboardAnswersItsActions() throws Exception
	{
		SoundboardService service = bind(SoundboardService.class, Playlist.RepeatMode.OFF);
		String soundboard = PREFIX + "soundboard.action.";
		send(service, soundboard + "PLAY", 0);
		idle(1000);
		send(service, soundboard + "PLAY", 0);
		assertTrue(service.isPlaying());
		// A second PLAY of index 0, 1000 ms in, starts the track again from the beginning instead
		// of carrying on.
		assertTrue(service.getPosition() < 100);

		send(service, soundboard + "PAUSE", null);
		assertTrue(service.isPaused());
		send(service, soundboard + "PLAY_IF_PAUSED", null);
		assertTrue(service.isPlaying());
		send(service, soundboard + "PAUSE_IF_PLAYING", null);
		assertTrue(service.isPaused());

		send(service, soundboard + "SKIP", null);
		assertEquals("Track two", service.getTitle());
		send(service, soundboard + "REWIND", null);
		assertEquals("Track one", service.getTitle());

		// A URL action carries its address as the intent's data and has no track index; the title
		// becomes the address's last path segment.
		service.onStartCommand(new Intent(soundboard + "URL", Uri.parse("http://localhost:8765/song.wav")), 0, 1);
		idle(0);
		assertEquals("song.wav", service.getTitle());
		assertTrue(service.isStreaming());

		takeStates();
		// Neither a null intent nor an unknown action changes anything: playback goes on and no
		// STATE_CHANGED arrives.
		service.onStartCommand(null, 0, 1);
		service.onStartCommand(new Intent(soundboard + "UNKNOWN"), 0, 1);
		idle(0);
		assertTrue(service.isPlaying());
		assertTrue(takeStates().isEmpty());

		send(service, soundboard + "STOP", null);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
	}
}
