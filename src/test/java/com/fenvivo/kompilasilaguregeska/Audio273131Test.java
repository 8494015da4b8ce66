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
import static org.junit.Assert.assertNull;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of Audio273131, opened as the launcher opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio273131Test
{
	private static int firstRow(AndromoActivity screen)
	{
		return ((LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
	}

	@Test
	public void showsItsTitleTheExpandedListAndTheControls() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273131 screen = open(host, Audio273131.class, 6).get();
			assertEquals("Regeska Akustik", screen.getSupportActionBar().getTitle());
			assertEquals(Arrays.asList("First bundled song", "Second bundled song", "Remote song", "Live radio", "First episode", "Second episode"),
					titles(screen));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		}
		//	The feed is gone: a second start within a day shows the saved playlist
		open(host, Audio273131.class, 6);
	}

	@Test
	public void aTapPlaysTheTrackAndTheControlsWork() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273131 screen = open(host, Audio273131.class, 6).get();
			row(screen, 1).performClick();
			host.run();
			assertTrue(host.audioService.isPlaying());
			assertEquals("Second bundled song", text(screen, R.id.track_title));
			assertTrue(row(screen, 1).isActivated());
			assertFalse(row(screen, 0).isActivated());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

			tap(host, screen, R.id.pause);
			assertTrue(host.audioService.isPaused());
			View time = screen.findViewById(R.id.time_current);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			int blink = time.getVisibility();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(View.INVISIBLE + View.VISIBLE, blink + time.getVisibility());

			tap(host, screen, R.id.play);
			assertTrue(host.audioService.isPlaying());
			assertEquals(View.VISIBLE, time.getVisibility());
			tap(host, screen, R.id.next);
			assertEquals("Remote song", text(screen, R.id.track_title));
			tap(host, screen, R.id.prev);
			assertEquals("Second bundled song", text(screen, R.id.track_title));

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
			Audio273131 screen = open(host, Audio273131.class, 6).get();
			row(screen, 0).performClick();
			host.run();
			pick(host, screen, R.id.share);
			assertEquals("Listening to First bundled song", shared(screen));
			pick(host, screen, R.id.stop);
			assertTrue(host.audioService.isStopped());
			pick(host, screen, R.id.goto_current_track);
			assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
			pick(host, screen, R.id.refresh);
			assertNotNull(menuItem(screen, R.id.refresh).getActionView());
			host.waitFor("the expanded list", () -> menuItem(screen, R.id.refresh).getActionView() == null);

			pick(host, screen, R.id.shuffle_mode_on);
			tap(host, screen, R.id.indicator_shuffle);
			assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
			tap(host, screen, R.id.indicator_repeat);
			assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
			pick(host, screen, R.id.repeat_mode_all);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());

			//	A new start of this screen and the first screen read the modes from the file they share
			for (AndromoActivity again : new AndromoActivity[] {open(host, Audio273131.class, 6).get(), open(host, Audio273129.class, 6).get()})
			{
				again.invalidateOptionsMenu();
				ShadowLooper.idleMainLooper();
				assertTrue(menuItem(again, R.id.repeat_mode_all).isChecked());
				assertTrue(menuItem(again, R.id.shuffle_mode_off).isChecked());
			}
		}
	}

	@Test
	public void theContextMenuShowsTrackInfoSetsSoundsAndShares() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273131 screen = open(host, Audio273131.class, 6).get();
			assertTrue(choose(host, screen, 0, R.string.audio_context_menu_track_info) instanceof ProgressDialog);
			Dialog sheet = sheet(host, "First bundled song");
			assertEquals("Artist of track1.wav", text(sheet, R.id.artist_text));
			assertEquals("Album of track1.wav", text(sheet, R.id.album_text));
			assertEquals("2024", text(sheet, R.id.year_text));
			assertEquals("A song inside the app", text(sheet, R.id.description_text));
			close(sheet);

			choose(host, screen, 3, R.string.audio_context_menu_track_info);
			sheet = sheet(host, "Live radio");
			assertTrue(text(sheet, R.id.title_text).endsWith("Regeska - Live Song"));
			assertTrue(text(sheet, R.id.shoutcast_text).startsWith("The stream is on air"));
			assertTrue(text(sheet, R.id.shoutcast_text).contains("Listeners: 3 (7 unique)"));
			close(sheet);

			choose(host, screen, 0, R.string.audio_context_menu_ringtone);
			allowSounds(host, screen);
			assertSoundSet(host, Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, "track1.wav");
			choose(host, screen, 2, R.string.audio_context_menu_notification_sound);
			assertSoundSet(host, Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, "song.wav");
			choose(host, screen, 1, R.string.audio_context_menu_alarm_sound);
			assertSoundSet(host, Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, "track2.wav");

			choose(host, screen, 1, R.string.audio_context_menu_share);
			assertEquals("Listening to Second bundled song", shared(screen));
		}
	}

	@Test
	public void recreationKeepsTheSheetTheListPositionAndTheModes() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			ActivityController<Audio273131> controller = open(host, Audio273131.class, 6);
			Audio273131 screen = controller.get();
			tap(host, screen, R.id.indicator_repeat);
			choose(host, screen, 5, R.string.audio_context_menu_track_info);
			sheet(host, "Second episode");
			int first = firstRow(screen);
			assertTrue(first > 0);

			controller.recreate();
			host.waitFor("the list again", () -> titles(controller.get()).size() == 6);
			Audio273131 again = controller.get();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertEquals("Second episode", text(ShadowDialog.getLatestDialog(), R.id.title_text));
			assertEquals(first, firstRow(again));
			again.invalidateOptionsMenu();
			ShadowLooper.idleMainLooper();
			assertTrue(menuItem(again, R.id.repeat_mode_single).isChecked());
		}
	}

	@Test
	public void aLiveStreamIsNoNotificationSound() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273131 screen = open(host, Audio273131.class, 6).get();
			choose(host, screen, 3, R.string.audio_context_menu_notification_sound);
			allowSounds(host, screen);
			assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
			assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		}
	}

	@Test
	public void aStreamWhoseStatusCannotBeHadGivesTheErrorToast() throws Exception
	{
		Host host = new Host();
		Audio273131 screen;
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			screen = open(host, Audio273131.class, 6).get();
		}
		choose(host, screen, 3, R.string.audio_context_menu_track_info);
		host.waitFor("the error toast", () -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}
}
