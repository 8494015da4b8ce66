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

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio273134Test
{
	/** The remote host with its feed, whose live stream's status page answers 503 with this page. */
	static TestHttpServer remoteHostDown(String page) throws Exception
	{
		return new TestHttpServer(8765).serve("/7.html", 503, "text/html", page)
				.serve("/feed.xml", 200, "application/rss+xml", Files.readAllBytes(Paths.get("stubs/remote/feed.xml")));
	}

	@Test
	public void showsItsTitleTheExpandedListAndTheControls() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273134 screen = open(host, Audio273134.class, 6).get();
			assertEquals("Regeska Radio", screen.getSupportActionBar().getTitle());
			assertEquals(Arrays.asList("Bundled song", "Bundled song two", "Remote song", "Regeska live", "First episode", "Second episode"),
					titles(screen));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		}
		//	The feed is gone: a second start within a day shows the saved playlist
		open(host, Audio273134.class, 6);
	}

	@Test
	public void aTapPlaysTheTrackAndTheControlsWork() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273134 screen = open(host, Audio273134.class, 6).get();
			row(screen, 1).performClick();
			host.run();
			assertTrue(host.audioService.isPlaying());
			assertEquals("Bundled song two", text(screen, R.id.track_title));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals("0:03", text(screen, R.id.time_current));
			assertEquals("1:00", text(screen, R.id.time_total));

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
			assertEquals("Bundled song two", text(screen, R.id.track_title));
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
			Audio273134 screen = open(host, Audio273134.class, 6).get();
			row(screen, 0).performClick();
			host.run();
			pick(host, screen, R.id.share);
			assertEquals("Listening to Bundled song", shared(screen));
			pick(host, screen, R.id.stop);
			assertTrue(host.audioService.isStopped());
			pick(host, screen, R.id.goto_current_track);
			assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
			pick(host, screen, R.id.refresh);
			assertNotNull(menuItem(screen, R.id.refresh).getActionView());
			host.waitFor("the expanded list", () -> menuItem(screen, R.id.refresh).getActionView() == null);

			tap(host, screen, R.id.indicator_shuffle);
			assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
			tap(host, screen, R.id.indicator_repeat);
			assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
			pick(host, screen, R.id.repeat_mode_all);
			pick(host, screen, R.id.shuffle_mode_off);
			assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());

			Audio273134 again = open(host, Audio273134.class, 6).get();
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
			Audio273134 screen = open(host, Audio273134.class, 6).get();
			assertTrue(choose(host, screen, 0, R.string.audio_context_menu_track_info) instanceof ProgressDialog);
			Dialog sheet = sheet(host, "Bundled song");
			assertEquals("Artist of track1.wav", text(sheet, R.id.artist_text));
			assertEquals("Album of track1.wav", text(sheet, R.id.album_text));
			assertEquals("2024", text(sheet, R.id.year_text));
			close(sheet);
			choose(host, screen, 3, R.string.audio_context_menu_track_info);
			sheet = sheet(host, "Regeska live");
			assertTrue(text(sheet, R.id.title_text).endsWith("Regeska - Live Song"));
			assertTrue(text(sheet, R.id.shoutcast_text).contains("Listeners: 3 (7 unique)"));
			close(sheet);

			choose(host, screen, 0, R.string.audio_context_menu_ringtone);
			allowSounds(host, screen);
			assertSoundSet(host, Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, "track1.wav");
			choose(host, screen, 2, R.string.audio_context_menu_notification_sound);
			assertSoundSet(host, Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, "song.wav");
			choose(host, screen, 1, R.string.audio_context_menu_alarm_sound);
			assertSoundSet(host, Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, "track2.wav");
			choose(host, screen, 2, R.string.audio_context_menu_share);
			assertEquals("Listening to Remote song http://localhost:8765/song.wav", shared(screen));
		}
	}

	@Test
	public void recreationKeepsTheSheetTheListPositionTheModesAndTheStatusPage() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = remoteHostDown("<html>Down</html>"))
		{
			ActivityController<Audio273134> controller = open(host, Audio273134.class, 6);
			Audio273134 screen = controller.get();
			choose(host, screen, 3, R.string.audio_context_menu_track_info);
			host.waitFor("the kept page", () -> screen.lastInfoHtml != null);
			tap(host, screen, R.id.indicator_repeat);
			choose(host, screen, 5, R.string.audio_context_menu_track_info);
			sheet(host, "Second episode");
			int first = ((LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
			assertTrue(first > 0);

			controller.recreate();
			host.waitFor("the list again", () -> titles(controller.get()).size() == 6);
			Audio273134 again = controller.get();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertEquals("Second episode", text(ShadowDialog.getLatestDialog(), R.id.title_text));
			assertEquals(first, ((LinearLayoutManager) ((RecyclerView) again.findViewById(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
			again.invalidateOptionsMenu();
			ShadowLooper.idleMainLooper();
			assertTrue(menuItem(again, R.id.repeat_mode_single).isChecked());
			assertEquals("<html>Down</html>", again.lastInfoHtml);
		}
	}

	@Test
	public void aStatusPageAnsweringAnErrorIsKeptAndTheErrorToastShows() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = remoteHostDown("<html>Down</html>"))
		{
			Audio273134 screen = open(host, Audio273134.class, 6).get();
			Dialog progress = choose(host, screen, 3, R.string.audio_context_menu_track_info);
			host.waitFor("the error toast", () -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("<html>Down</html>", screen.lastInfoHtml);
			assertFalse(progress.isShowing());
		}
	}
}
