/*
 * Robolectric tests that drive the playlist manager services through start intents and read what
 * happened from their broadcasts, plus direct checks of Playlist moving, shuffling and lookup. The
 * run helper registers a receiver for five result actions and starts every intent, in order, on
 * one service instance. It then pumps the main looper until the awaited broadcast shows up or
 * about ten seconds pass. Tests seed and read each manager through its static playlist setter and
 * getter: they seed before expanding, and clear before loading so a loaded playlist can only come
 * from the saved file. Expansions run while a TestHttpServer answers on port 8765.
 */
package com.fenvivo.kompilasilaguregeska;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	/**
	 * Equals what prefix(Audio273129_PlaylistManager.class) builds, so the single-manager tests
	 * and the loop over MANAGERS use the same action names.
	 */
	private static final String PM = "com.fenvivo.kompilasilaguregeska.Audio273129.PlaylistManager.";
	/**
	 * Extra keys carry no screen segment, so every manager's intents and broadcasts share this one
	 * prefix.
	 */
	private static final String EXTRA = "com.fenvivo.kompilasilaguregeska.PlaylistManager.extra.";
	private static final String ID = "Audio273129/playlist_756486_495624_273129";
	/**
	 * Every manager saves to and loads from this one name in the app's files directory, so each
	 * test overwrites what the one before left there.
	 */
	private static final String FILE = "Audio273129_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Cleared at the start of each run but left filled afterwards, so a test can still look up
	 * other broadcasts from the last run, as the PLAYLIST_EXPANDED check does after awaiting
	 * PLAYLIST_SAVED.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	private Intent run(String awaited, Intent... intents) throws Exception
	{
		return run(Audio273129_PlaylistManager.class, awaited, intents);
	}

	/** Starts the manager with the intents, as a screen does, and waits for the awaited broadcast. */
	private Intent run(Class<? extends IntentService> manager, String awaited, Intent... intents) throws Exception
	{
		IntentFilter filter = new IntentFilter();
		// All five outcomes are listed whatever is awaited, so a failing run still records its
		// ERROR or NOT_LOADED broadcast.
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
		{
			filter.addAction(prefix(manager) + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		};
		// Not exported, so only broadcasts sent from inside this app reach the receiver.
		app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		// Cleared after registering and before any start command, so a broadcast from an earlier
		// run can never satisfy find().
		broadcasts.clear();
		// Created once, so every intent in the call goes to the same instance and shares its
		// state.
		ServiceController<? extends IntentService> controller = Robolectric.buildService(manager).create();
		for (int i = 0; i < intents.length; i++)
		{
			// Start ids 1, 2, … follow the argument order, so a CANCEL passed before an EXPAND
			// reaches the service first.
			controller.withIntent(intents[i]).startCommand(0, i + 1);
		}
		// At most 400 rounds of 25 ms, about ten seconds. Idling the main looper delivers queued
		// broadcasts, and the sleep gives the service's worker thread time to run.
		for (int i = 0; i < 400 && find(awaited) == null; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// Teardown comes before the assertion, so a run that times out still unregisters its
		// receiver.
		controller.destroy();
		app.unregisterReceiver(receiver);
		Intent result = find(awaited);
		assertNotNull("no " + awaited, result);
		return result;
	}

	private Intent find(String action)
	{
		for (Intent intent : broadcasts)
		{
			// Matching on the suffix lets one lookup serve every manager's prefix; the earliest
			// matching broadcast wins.
			if (intent.getAction().endsWith(".PlaylistManager.broadcast." + action))
			{
				return intent;
			}
		}
		return null;
	}

	private static String prefix(Class<?> manager)
	{
		// For example, Audio273130_PlaylistManager gives
		// "com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager.".
		return "com.fenvivo.kompilasilaguregeska." + manager.getSimpleName().replace("_", ".") + ".";
	}

	private Intent expand()
	{
		// The seed carries only the playlist id; the tracks asserted later come from the
		// expansion.
		Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
		seed.playlistId = ID;
		Audio273129_PlaylistManager.setCurrentPlaylist(seed.build());
		return expandIntent(PM, "Audio273129");
	}

	private static Intent expandIntent(String prefix, String screen)
	{
		// Array resources are looked up by screen name, so the same builder serves any screen's
		// arrays for any manager.
		return new Intent(prefix + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", resource(screen + "_track_files"))
				.putExtra(EXTRA + "TITLES_RES_ID", resource(screen + "_track_titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", resource(screen + "_track_descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", resource(screen + "_track_types"))
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private static int resource(String name)
	{
		// getIdentifier returns 0 when no array of that name exists.
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "array", "com.fenvivo.kompilasilaguregeska");
	}

	private static Intent load(String prefix, long maxAge)
	{
		// The tests pass 86400000 ms, that is 24 hours.
		return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private static Intent load(long maxAge)
	{
		return load(PM, maxAge);
	}

	@Test
	public void expandsSavesAndLoadsThePlaylist() throws Exception
	{
		try (TestHttpServer server = TestHttpServer.remoteHost(true))
		{
			// Awaits the save, which comes after the expansion because SAVE_AFTER_EXPANDING is
			// true; the expansion's broadcast is then read from the same run.
			run("PLAYLIST_SAVED", expand());
			assertEquals(ID, find("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		}
		// Read after the server is closed; the playlist stays held by the manager's static field.
		Playlist expanded = Audio273129_PlaylistManager.getCurrentPlaylist();
		assertTracks(expanded);
		assertTrue(new File(app.getFilesDir(), FILE).exists());

		// Cleared so the PLAYLIST_LOADED result can only come from the file that was just written.
		Audio273129_PlaylistManager.setCurrentPlaylist(null);
		run("PLAYLIST_LOADED", load(86400000L));
		Playlist loaded = Audio273129_PlaylistManager.getCurrentPlaylist();
		assertTracks(loaded);
		assertTrue(loaded.matches(expanded));
		assertEquals("Audio273129", loaded.folder);
		assertEquals(AudioService.PlaybackState.Stopped, loaded.playbackState);
	}

	private static final List<Class<? extends IntentService>> MANAGERS = Arrays.asList(Audio273129_PlaylistManager.class,
			Audio273130_PlaylistManager.class, Audio273131_PlaylistManager.class, Audio273132_PlaylistManager.class,
			Audio273133_PlaylistManager.class, Audio273134_PlaylistManager.class, Audio273136_PlaylistManager.class);

	/** Hands the manager Audio273130's playlist to expand, by its own static setter; returns the setter and the getter. */
	private Method[] seed(Class<? extends IntentService> manager) throws Exception
	{
		// Audio273136 exposes a loaded-playlist setter and getter pair instead of current-playlist
		// ones.
		boolean loaded = manager == Audio273136_PlaylistManager.class;
		Method set = manager.getDeclaredMethod(loaded ? "setLoadedPlaylist" : "setCurrentPlaylist", Playlist.class);
		Method get = manager.getDeclaredMethod(loaded ? "getLoadedPlaylist" : "getCurrentPlaylist");
		// Made accessible because the accessors are reached by reflection and may not be public.
		set.setAccessible(true);
		get.setAccessible(true);
		Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
		seed.playlistId = "Audio273130/playlist_756486_495624_273130";
		// A null target works because the setter is static.
		set.invoke(null, seed.build());
		return new Method[] {set, get};
	}

	/** Every manager, by its own static setter and getter, expands, saves and loads a playlist. */
	@Test
	public void everyManagerExpandsSavesAndLoads() throws Exception
	{
		for (Class<? extends IntentService> manager : MANAGERS)
		{
			Method[] current = seed(manager);
			Method set = current[0];
			Method get = current[1];
			try (TestHttpServer remote = TestHttpServer.remoteHost(true))
			{
				// Every manager gets Audio273130's arrays, so one set of expectations fits them
				// all.
				run(manager, "PLAYLIST_SAVED", expandIntent(prefix(manager), "Audio273130"));
			}
			// The cast makes invoke take one null argument instead of a null argument array, which
			// would not match the setter's one parameter.
			set.invoke(null, (Playlist) null);
			run(manager, "PLAYLIST_LOADED", load(prefix(manager), 86400000L));
			Playlist playlist = (Playlist) get.invoke(null);
			// Audio273130's arrays give seven tracks; index 2 is the third, stored relative to the
			// folder.
			assertEquals(manager.getSimpleName(), 7, playlist.size());
			assertEquals("Audio273130/track3.wav", playlist.folder + "/" + playlist.getUriAt(2));
		}
	}

	/**
	 * Expects Audio273129's six tracks: bundled assets at indexes 0 and 1, a downloadable track at
	 * 2, a live stream at 3, and two feed episodes at 4 and 5, whose fields come from the served
	 * feed.
	 */
	private static void assertTracks(Playlist playlist)
	{
		assertEquals(6, playlist.size());
		assertTrue(playlist.getItem(0).isAsset());
		assertEquals("track1.wav", playlist.getUriAt(0));
		assertEquals("track2.wav", playlist.getUriAt(1));
		assertTrue(playlist.getItem(2).isDownloadable());
		assertTrue(playlist.getItem(3).type.isLive());
		AudioItem episode = playlist.getItem(5);
		assertEquals("http://localhost:8765/episode2.wav", episode.uri);
		assertEquals("Second episode", episode.title);
		assertEquals("The second episode", episode.description);
		assertEquals("Regeska Podcast", episode.seriesName);
		assertEquals("2", episode.episodeNumber);
		assertEquals("1", episode.seasonNumber);
		assertEquals("First episode", playlist.getItem(4).title);
	}

	@Test
	public void reportsWhyNoPlaylistCame() throws Exception
	{
		// With no file present, a load ends in PLAYLIST_NOT_LOADED with status NOT_FOUND.
		app.deleteFile(FILE);
		assertEquals("NOT_FOUND", run("PLAYLIST_NOT_LOADED", load(86400000L)).getStringExtra(EXTRA + "STATUS"));

		// remoteHost(false) serves no feed.xml, and under that server the expansion ends in an
		// ERROR broadcast.
		try (TestHttpServer server = TestHttpServer.remoteHost(false))
		{
			assertEquals("ERROR_EXPANDING", run("ERROR", expand()).getStringExtra(EXTRA + "STATUS"));
		}

		app.openFileOutput(FILE, Context.MODE_PRIVATE).close();
		// An empty file dated 90,000,000 ms (25 h) back is older than the 86,400,000 ms (24 h)
		// limit, so the load reports STALE.
		new File(app.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 90000000L);
		assertEquals("STALE", run("PLAYLIST_NOT_LOADED", load(86400000L)).getStringExtra(EXTRA + "STATUS"));

		//	A cancel before the expansion is every manager's one answer, and its status stays
		for (Class<? extends IntentService> manager : MANAGERS)
		{
			seed(manager);
			Intent cancel = new Intent(prefix(manager) + "action.CANCEL");
			// CANCEL gets start id 1 and EXPAND id 2, so the cancel lands before the expansion
			// starts.
			assertEquals("CANCELLED_EXPANDING", run(manager, "ERROR", cancel, expandIntent(prefix(manager), "Audio273130")).getStringExtra(EXTRA + "STATUS"));
			// The preferences name is the action prefix without its trailing dot, e.g.
			// "com.fenvivo.kompilasilaguregeska.Audio273130.PlaylistManager".
			String prefs = prefix(manager).substring(0, prefix(manager).length() - 1);
			assertEquals(manager.getSimpleName(), "CANCELLED_EXPANDING", app.getSharedPreferences(prefs, 0).getString("STATUS", null));
		}
	}

	/** Audio273130's tracks: three bundled ones, a remote song, a live stream and two episodes. */
	private Playlist audio273130Tracks(Playlist.RepeatMode repeatMode) throws IOException
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.playlistId = "Audio273130/playlist_756486_495624_273130";
		builder.repeatMode = repeatMode;
		// The server stays up while the tracks are added and closes once build returns.
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			return builder.addTracks(app, R.array.Audio273130_track_files, R.array.Audio273130_track_titles,
					R.array.Audio273130_track_descriptions, R.array.Audio273130_track_types).build();
		}
	}

	@Test
	public void movesAtBothEndsByRepeatMode() throws Exception
	{
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values())
		{
			Playlist playlist = audio273130Tracks(mode);
			int last = playlist.size() - 1;
			playlist.setCurrentIndex(last);
			// Only ALL_TRACKS wraps at either end; in every other mode, moving past an end returns
			// false and the index stays put.
			boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
			assertEquals(mode.name(), wraps, playlist.advance(Playlist.AdvanceReason.MANUAL));
			assertEquals(mode.name(), wraps ? 0 : last, playlist.getCurrentIndex());

			playlist.setCurrentIndex(0);
			assertEquals(mode.name(), wraps, playlist.previous());
			assertEquals(mode.name(), wraps ? last : 0, playlist.getCurrentIndex());

			// A completed track always advances. From the last index under ALL_TRACKS it wraps to
			// 0, under OFF it goes from 0 to 1, and under any other mode it stays at 0.
			assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
			assertEquals(mode.name(), mode == Playlist.RepeatMode.OFF ? 1 : 0, playlist.getCurrentIndex());
		}
	}

	@Test
	public void shufflesAndFindsItems() throws Exception
	{
		Playlist playlist = audio273130Tracks(Playlist.RepeatMode.OFF);
		AudioItem second = playlist.getItem(1);
		playlist.setCurrentIndex(1);
		List<AudioItem> before = new ArrayList<>(playlist.tracks);
		playlist.shuffle();
		// Shuffling reorders the tracks without adding or dropping any, and the current item stays
		// the same instance.
		assertEquals(new HashSet<>(before), new HashSet<>(playlist.tracks));
		assertSame(second, playlist.getCurrentItem());

		AudioItem copy = new AudioItem(second.uri, "copy", null, Playlist.TrackType.ASSET);
		// The copy shares only its uri with the second track, yet indexOf finds the same position,
		// so lookup is not by identity or title.
		assertEquals(playlist.indexOf(second), playlist.indexOf(copy));
		playlist.tracks.add(0, copy);
		// Once both are in the list, the copy at the front is found at 0, and the second track's
		// lookup agrees with the list's lastIndexOf.
		assertEquals(0, playlist.indexOf(copy));
		assertEquals(playlist.tracks.lastIndexOf(second), playlist.indexOf(second));
		// An empty item matches nothing, and size() is one past the last valid index.
		assertEquals(-1, playlist.indexOf(AudioItem.empty()));
		assertFalse(playlist.isValidIndex(playlist.size()));
	}
}
