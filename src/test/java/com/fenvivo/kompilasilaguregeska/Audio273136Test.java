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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
 * The jobs of Audio273136, opened as the launcher opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio273136Test
{
	@Test
	public void showsItsTitleTheExpandedListAndTheControls() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273136 screen = open(host, Audio273136.class, 6).get();
			assertEquals("Regeska Pilihan", screen.getSupportActionBar().getTitle());
			assertEquals(Arrays.asList("Regeska one", "Regeska two", "Regeska remote", "Regeska radio", "First episode", "Second episode"),
					titles(screen));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		}
		//	The feed is gone: a second start within a day shows the saved playlist
		open(host, Audio273136.class, 6);
	}

	@Test
	public void aTapPlaysTheTrackAndTheControlsWork() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273136 screen = open(host, Audio273136.class, 6).get();
			row(screen, 1).performClick();
			host.run();
			assertTrue(host.audioService.isPlaying());
			assertEquals("Regeska two", text(screen, R.id.track_title));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

			tap(host, screen, R.id.pause);
			assertTrue(host.audioService.isPaused());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			View time = screen.findViewById(R.id.time_current);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			int blink = time.getVisibility();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(View.INVISIBLE + View.VISIBLE, blink + time.getVisibility());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

			tap(host, screen, R.id.play);
			assertTrue(host.audioService.isPlaying());
			for (int i = 0; i < 3; i++)
			{
				assertEquals(View.VISIBLE, time.getVisibility());
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			}
			tap(host, screen, R.id.next);
			assertEquals("Regeska remote", text(screen, R.id.track_title));
			tap(host, screen, R.id.prev);
			assertEquals("Regeska two", text(screen, R.id.track_title));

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
			Audio273136 screen = open(host, Audio273136.class, 6).get();
			row(screen, 0).performClick();
			host.run();
			pick(host, screen, R.id.stop);
			assertTrue(host.audioService.isStopped());
			pick(host, screen, R.id.goto_current_track);
			assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
			pick(host, screen, R.id.share);
			assertEquals("Listening to Regeska one", shared(screen));

			tap(host, screen, R.id.indicator_shuffle);
			assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
			tap(host, screen, R.id.indicator_repeat);
			assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
			pick(host, screen, R.id.repeat_mode_all);
			pick(host, screen, R.id.shuffle_mode_off);
			pick(host, screen, R.id.refresh);
			assertNotNull(menuItem(screen, R.id.refresh).getActionView());
			host.waitFor("the expanded list", () -> menuItem(screen, R.id.refresh).getActionView() == null);

			Audio273136 again = open(host, Audio273136.class, 6).get();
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
			Audio273136 screen = open(host, Audio273136.class, 6).get();
			assertTrue(choose(host, screen, 0, R.string.audio_context_menu_track_info) instanceof ProgressDialog);
			Dialog sheet = sheet(host, "Regeska one");
			assertEquals("Artist of track1.wav", text(sheet, R.id.artist_text));
			assertEquals("Album of track1.wav", text(sheet, R.id.album_text));
			assertEquals("2024", text(sheet, R.id.year_text));
			assertEquals("A bundled track", text(sheet, R.id.description_text));
			close(sheet);

			choose(host, screen, 3, R.string.audio_context_menu_track_info);
			sheet = sheet(host, "Regeska radio");
			assertTrue(text(sheet, R.id.title_text).endsWith("Regeska - Live Song"));
			assertTrue(text(sheet, R.id.shoutcast_text).contains("Listeners: 3 (7 unique)"));
			assertTrue(text(sheet, R.id.shoutcast_text).contains("Max listeners: 100"));
			close(sheet);

			choose(host, screen, 0, R.string.audio_context_menu_ringtone);
			allowSounds(host, screen);
			assertSoundSet(host, Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, "track1.wav");
			choose(host, screen, 2, R.string.audio_context_menu_notification_sound);
			assertSoundSet(host, Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, "song.wav");
			choose(host, screen, 1, R.string.audio_context_menu_alarm_sound);
			assertSoundSet(host, Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, "track2.wav");

			choose(host, screen, 1, R.string.audio_context_menu_share);
			assertEquals("Listening to Regeska two", shared(screen));
		}
	}

	@Test
	public void recreationKeepsTheSheetTheListPositionAndTheModes() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			ActivityController<Audio273136> controller = open(host, Audio273136.class, 6);
			Audio273136 screen = controller.get();
			tap(host, screen, R.id.indicator_repeat);
			choose(host, screen, 5, R.string.audio_context_menu_track_info);
			sheet(host, "Second episode");
			int first = ((LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
			assertTrue(first > 0);

			controller.recreate();
			host.waitFor("the list again", () -> titles(controller.get()).size() == 6);
			Audio273136 again = controller.get();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertEquals("Second episode", text(ShadowDialog.getLatestDialog(), R.id.title_text));
			assertEquals(first, ((LinearLayoutManager) ((RecyclerView) again.findViewById(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
			again.invalidateOptionsMenu();
			ShadowLooper.idleMainLooper();
			assertTrue(menuItem(again, R.id.repeat_mode_single).isChecked());
		}
	}

	@Test
	public void refusingStorageForAnAlarmSoundSetsNothing() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273136 screen = open(host, Audio273136.class, 6).get();
			choose(host, screen, 1, R.string.audio_context_menu_alarm_sound);
			((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
			host.setWriteSettings(AppOpsManager.MODE_ALLOWED);
			shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
			assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
			screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
			host.run();
			assertNull(shadowOf(host.app).getNextStartedService());
			assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
		}
	}
}
