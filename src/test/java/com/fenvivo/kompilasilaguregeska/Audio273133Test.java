package com.fenvivo.kompilasilaguregeska;

import static com.fenvivo.kompilasilaguregeska.Audio273129Test.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of Audio273133, opened as the launcher opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio273133Test
{
	@Test
	public void showsItsTitleTheExpandedListAndTheControls() throws Exception
	{
		Host host = new Host();
		assertTrue(host.launcherScreens().contains(Audio273133.class.getName()));
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273133 screen = open(host, Audio273133.class, 6).get();
			assertEquals("Regeska Remix", screen.getSupportActionBar().getTitle());
			assertEquals(Arrays.asList("Remix one", "Remix two", "Remote remix", "Live remix radio", "First episode", "Second episode"),
					titles(screen));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		}
		//	The feed is gone: a second start within a day shows the saved playlist
		open(host, Audio273133.class, 6);
	}

	@Test
	public void aTapPlaysTheTrackAndTheControlsWork() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273133 screen = open(host, Audio273133.class, 6).get();
			row(screen, 1).performClick();
			host.run();
			assertTrue(host.audioService.isPlaying());
			assertEquals("Remix two", text(screen, R.id.track_title));
			assertTrue(row(screen, 1).isActivated());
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
			assertEquals("Remote remix", text(screen, R.id.track_title));
			tap(host, screen, R.id.prev);
			assertEquals("Remix two", text(screen, R.id.track_title));

			SeekBar seekBar = screen.findViewById(R.id.seekbar);
			shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
			host.run();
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
			Audio273133 screen = open(host, Audio273133.class, 6).get();
			row(screen, 0).performClick();
			host.run();
			pick(host, screen, R.id.stop);
			assertTrue(host.audioService.isStopped());
			pick(host, screen, R.id.goto_current_track);
			assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
			pick(host, screen, R.id.share);
			assertEquals("Listening to Remix one", shared(screen));

			tap(host, screen, R.id.indicator_shuffle);
			assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
			tap(host, screen, R.id.indicator_repeat);
			assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
			pick(host, screen, R.id.repeat_mode_all);
			pick(host, screen, R.id.shuffle_mode_off);
			SharedPreferences modes = screen.getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity", 0);
			assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
			assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));

			pick(host, screen, R.id.refresh);
			assertNotNull(menuItem(screen, R.id.refresh).getActionView());
			host.waitFor("the expanded list", () -> menuItem(screen, R.id.refresh).getActionView() == null);
			host.waitFor("the saved list", () -> Audio273133_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);

			Audio273133 again = open(host, Audio273133.class, 6).get();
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
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273133 screen = open(host, Audio273133.class, 6).get();
			assertTrue(choose(host, screen, 0, R.string.audio_context_menu_track_info) instanceof ProgressDialog);
			Dialog sheet = sheet(host, "Remix one");
			assertEquals("Artist of remix1.wav", text(sheet, R.id.artist_text));
			assertEquals("Album of remix1.wav", text(sheet, R.id.album_text));
			assertEquals("2024", text(sheet, R.id.year_text));
			assertEquals("A remix inside the app", text(sheet, R.id.description_text));
			close(sheet);

			choose(host, screen, 3, R.string.audio_context_menu_track_info);
			sheet = sheet(host, "Live remix radio");
			assertTrue(text(sheet, R.id.title_text).endsWith("Regeska - Live Song"));
			assertTrue(text(sheet, R.id.shoutcast_text).contains("Listeners: 3 (7 unique)"));
			assertTrue(text(sheet, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
			close(sheet);

			choose(host, screen, 0, R.string.audio_context_menu_ringtone);
			allowSounds(host, screen);
			assertSoundSet(host, Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, "remix1.wav");
			choose(host, screen, 2, R.string.audio_context_menu_notification_sound);
			assertSoundSet(host, Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, "song.wav");
			choose(host, screen, 1, R.string.audio_context_menu_alarm_sound);
			assertSoundSet(host, Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, "remix2.wav");

			choose(host, screen, 1, R.string.audio_context_menu_share);
			assertEquals("Listening to Remix two", shared(screen));
		}
	}

	@Test
	public void recreationKeepsTheSheetTheListPositionAndTheModes() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			ActivityController<Audio273133> controller = open(host, Audio273133.class, 6);
			Audio273133 screen = controller.get();
			tap(host, screen, R.id.indicator_repeat);
			choose(host, screen, 5, R.string.audio_context_menu_track_info);
			sheet(host, "Second episode");
			int first = ((LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
			assertTrue(first > 0);

			controller.recreate();
			host.waitFor("the list again", () -> titles(controller.get()).size() == 6);
			Audio273133 again = controller.get();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertEquals("Second episode", text(ShadowDialog.getLatestDialog(), R.id.title_text));
			assertEquals(first, ((LinearLayoutManager) ((RecyclerView) again.findViewById(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
			again.invalidateOptionsMenu();
			ShadowLooper.idleMainLooper();
			assertTrue(menuItem(again, R.id.repeat_mode_single).isChecked());
		}
	}

	@Test
	public void aStatusPageThatDoesNotParseIsKeptAndTheSheetShowsNoStreamDetails() throws Exception
	{
		Host host = new Host();
		Audio273133 screen;
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			screen = open(host, Audio273133.class, 6).get();
		}
		String page = "<html><body>The server is being set up</body></html>";
		try (TestHttpServer remote = new TestHttpServer(8765).serve("/7.html", 200, "text/html", page))
		{
			choose(host, screen, 3, R.string.audio_context_menu_track_info);
			Dialog sheet = sheet(host, "Live remix radio");
			assertEquals("Live remix radio", text(sheet, R.id.title_text));
			assertEquals(View.GONE, sheet.findViewById(R.id.shoutcast_text).getVisibility());
			assertEquals(page, screen.lastBadHtml);
		}
	}
}
