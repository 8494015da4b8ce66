package com.fenvivo.kompilasilaguregeska;

import static com.fenvivo.kompilasilaguregeska.Audio273129Test.allowSounds;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.assertSoundSet;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.choose;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.close;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.menuItem;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.open;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.pick;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.row;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.shared;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.sheet;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.tap;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.text;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of Audio273130, a screen of three bundled tracks, a remote song, a live stream and a
 * podcast of two episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio273130Test
{
	private static final int ROWS = 7;

	@Test
	public void showsItsTitleTheExpandedListAndTheControls() throws Exception
	{
		Host host = new Host();
		assertTrue(host.launcherScreens().contains(Audio273130.class.getName()));
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273130 screen = open(host, Audio273130.class, ROWS).get();
			assertEquals("Regeska Hits", screen.getSupportActionBar().getTitle());
			assertEquals(Arrays.asList("Track one", "Track two", "Track three", "Hit song", "Hits radio", "First episode", "Second episode"),
					titles(screen));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		}
		//	The feed is gone: a second start within a day shows the saved playlist
		open(host, Audio273130.class, ROWS);
	}

	@Test
	public void aTapPlaysTheTrackAndTheControlsWork() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273130 screen = open(host, Audio273130.class, ROWS).get();
			row(screen, 1).performClick();
			host.run();
			assertTrue(host.audioService.isPlaying());
			assertEquals("Track two", text(screen, R.id.track_title));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals("0:03", text(screen, R.id.time_current));
			assertEquals("1:00", text(screen, R.id.time_total));

			tap(host, screen, R.id.pause);
			assertTrue(host.audioService.isPaused());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			View time = screen.findViewById(R.id.time_current);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			int blink = time.getVisibility();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(View.INVISIBLE + View.VISIBLE, blink + time.getVisibility());

			tap(host, screen, R.id.play);
			assertTrue(host.audioService.isPlaying());
			assertEquals(View.VISIBLE, time.getVisibility());
			tap(host, screen, R.id.next);
			assertEquals("Track three", text(screen, R.id.track_title));
			tap(host, screen, R.id.prev);
			assertEquals("Track two", text(screen, R.id.track_title));

			SeekBar seekBar = screen.findViewById(R.id.seekbar);
			shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
			ShadowLooper.idleMainLooper();
			assertEquals(30000, host.audioService.getPosition());
			assertEquals("0:30", text(screen, R.id.time_current));
		}
	}

	@Test
	public void theModesStopGoToCurrentTrackRefreshAndShareWork() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273130 screen = open(host, Audio273130.class, ROWS).get();
			pick(host, screen, R.id.share);
			assertEquals("Listening to Kompilasi Lagu Regeska", shared(screen));
			row(screen, 0).performClick();
			host.run();
			pick(host, screen, R.id.share);
			assertEquals("Listening to Track one", shared(screen));
			pick(host, screen, R.id.stop);
			assertTrue(host.audioService.isStopped());
			pick(host, screen, R.id.goto_current_track);
			assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

			tap(host, screen, R.id.indicator_shuffle);
			assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
			tap(host, screen, R.id.indicator_repeat);
			assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
			pick(host, screen, R.id.repeat_mode_all);
			pick(host, screen, R.id.shuffle_mode_off);

			pick(host, screen, R.id.refresh);
			assertNotNull(menuItem(screen, R.id.refresh).getActionView());
			host.waitFor("the expanded list", () -> menuItem(screen, R.id.refresh).getActionView() == null);

			//	A new start keeps the modes
			Audio273130 again = open(host, Audio273130.class, ROWS).get();
			again.invalidateOptionsMenu();
			ShadowLooper.idleMainLooper();
			assertTrue(menuItem(again, R.id.repeat_mode_all).isChecked());
			assertTrue(menuItem(again, R.id.shuffle_mode_off).isChecked());
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		}
	}

	@Test
	public void theContextMenuShowsTrackInfoSetsSoundsAndShares() throws Exception
	{
		Host host = new Host();
		Audio273130 screen;
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			screen = open(host, Audio273130.class, ROWS).get();
			assertTrue(choose(host, screen, 0, R.string.audio_context_menu_track_info) instanceof ProgressDialog);
			Dialog sheet = sheet(host, "Track one");
			assertEquals("Artist of track1.wav", text(sheet, R.id.artist_text));
			assertEquals("Album of track1.wav", text(sheet, R.id.album_text));
			assertEquals("2024", text(sheet, R.id.year_text));
			assertEquals("First bundled track", text(sheet, R.id.description_text));
			close(sheet);

			choose(host, screen, 4, R.string.audio_context_menu_track_info);
			sheet = sheet(host, "Hits radio");
			assertTrue(text(sheet, R.id.title_text).endsWith("Regeska - Live Song"));
			assertTrue(text(sheet, R.id.shoutcast_text).contains("Listeners: 3 (7 unique)"));
			close(sheet);

			choose(host, screen, 0, R.string.audio_context_menu_ringtone);
			allowSounds(host, screen);
			assertSoundSet(host, Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, "track1.wav");
			choose(host, screen, 3, R.string.audio_context_menu_notification_sound);
			assertSoundSet(host, Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, "song.wav");
			choose(host, screen, 2, R.string.audio_context_menu_alarm_sound);
			assertSoundSet(host, Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, "track3.wav");

			choose(host, screen, 1, R.string.audio_context_menu_share);
			assertEquals("Listening to Track two", shared(screen));
		}
		//	With the host gone the stream's status can't be read
		Dialog progress = choose(host, screen, 4, R.string.audio_context_menu_track_info);
		host.waitFor("the error toast", () -> !progress.isShowing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to read http://localhost:8765/live.wav: "));
	}

	@Test
	public void recreationKeepsTheSheetTheListPositionAndTheModes() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			ActivityController<Audio273130> controller = open(host, Audio273130.class, ROWS);
			tap(host, controller.get(), R.id.indicator_repeat);
			choose(host, controller.get(), 6, R.string.audio_context_menu_track_info);
			sheet(host, "Second episode");
			int first = firstVisible(controller.get());
			assertTrue(first > 0);

			controller.recreate();
			host.waitFor("the list again", () -> titles(controller.get()).size() == ROWS);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertEquals("Second episode", text(ShadowDialog.getLatestDialog(), R.id.title_text));
			assertEquals(first, firstVisible(controller.get()));
			controller.get().invalidateOptionsMenu();
			ShadowLooper.idleMainLooper();
			assertTrue(menuItem(controller.get(), R.id.repeat_mode_single).isChecked());
		}
	}

	private static int firstVisible(Audio273130 screen)
	{
		return ((LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
	}

	@Test
	public void twoScreensInTurnShareTheOneAudioService() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			ActivityController<Audio273129> first = open(host, Audio273129.class, 6);
			row(first.get(), 0).performClick();
			host.run();
			assertEquals("Bundled track", host.audioService.getTitle());
			first.pause().stop();

			ActivityController<Audio273130> second = open(host, Audio273130.class, ROWS);
			assertEquals("Track one", titles(second.get()).get(0));
			row(second.get(), 2).performClick();
			host.run();
			assertTrue(host.audioService.isPlaying());
			assertEquals("Track three", host.audioService.getTitle());
			assertEquals("Audio273130", host.audioService.getPlaylist().folder);
			second.pause().stop();

			//	Back on Audio273129: its seek bar and its next leave the other screen's track alone
			first.restart().resume();
			host.run();
			assertFalse(first.get().findViewById(R.id.seekbar).isEnabled());
			tap(host, first.get(), R.id.next);
			assertEquals("Track three", host.audioService.getTitle());
			assertTrue(host.audioService.isPlaying());
		}
	}

	@Test
	public void trackInfoOnAFileThatCantBeReadGivesItsToast() throws Exception
	{
		Host host = new Host();
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8765/song.wav", new HashMap<>()),
				new IllegalArgumentException());
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273130 screen = open(host, Audio273130.class, ROWS).get();
			Dialog progress = choose(host, screen, 3, R.string.audio_context_menu_track_info);
			host.waitFor("the toast", () -> !progress.isShowing());
			assertEquals("Unable to read http://localhost:8765/song.wav: an unexpected error", ShadowToast.getTextOfLatestToast());
		}
	}
}
