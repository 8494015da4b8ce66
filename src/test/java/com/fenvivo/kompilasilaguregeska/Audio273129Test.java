package com.fenvivo.kompilasilaguregeska;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of Audio273129, the launcher's first screen, and the steps that the other screens' tests
 * share.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio273129Test
{
	/** Opens a screen as the launcher does and waits for its list of so many rows. */
	static <T extends AndromoActivity> ActivityController<T> open(Host host, Class<T> screen, int rows) throws InterruptedException
	{
		ActivityController<T> controller = host.launch(screen);
		host.waitFor(rows + " rows", () -> titles(controller.get()).size() == rows);
		return controller;
	}

	static List<String> titles(AndromoActivity screen)
	{
		AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
		{
			titles.add(adapter.getItem(i).title);
		}
		return titles;
	}

	/** The row of a track as the screen shows it, scrolled into view. */
	static View row(AndromoActivity screen, int position)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.scrollToPosition(position);
		ShadowLooper.idleMainLooper();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	static String text(Object screenOrDialog, int id)
	{
		View view = screenOrDialog instanceof Dialog ? ((Dialog) screenOrDialog).findViewById(id) : ((AndromoActivity) screenOrDialog).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/** Taps a view of the screen and runs what it starts. */
	static void tap(Host host, AndromoActivity screen, int id)
	{
		screen.findViewById(id).performClick();
		host.run();
	}

	static MenuItem menuItem(AndromoActivity screen, int id)
	{
		return shadowOf(screen).getOptionsMenu().findItem(id);
	}

	/** Picks an item of the options menu, as a tap on it does. */
	static void pick(Host host, AndromoActivity screen, int id)
	{
		screen.onOptionsItemSelected(menuItem(screen, id));
		host.run();
	}

	/** Long-presses a row and picks an item of its context menu; returns the dialog that is up then. */
	static Dialog choose(Host host, AndromoActivity screen, int position, int item)
	{
		assertTrue(row(screen, position).performLongClick());
		ShadowLooper.idleMainLooper();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
		{
			if (items.getItem(i).toString().equals(screen.getString(item)))
			{
				shadowOf(menu.getListView()).performItemClick(i);
				Dialog up = ShadowDialog.getLatestDialog();
				host.run();
				return up;
			}
		}
		throw new AssertionError("no " + screen.getString(item) + " in the context menu");
	}

	/** Waits for the track-info sheet with the given title, then closes it with its button. */
	static Dialog sheet(Host host, String title) throws InterruptedException
	{
		host.waitFor("the sheet of " + title, () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing() && text(ShadowDialog.getLatestDialog(), R.id.title_text).startsWith(title));
		return ShadowDialog.getLatestDialog();
	}

	static void close(Dialog sheet)
	{
		((android.support.v7.app.AlertDialog) sheet).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Says yes where setting a sound asks: to the system screen for changing settings, then to storage. */
	static void allowSounds(Host host, AndromoActivity screen)
	{
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		host.setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		host.run();
	}

	/** Waits for the system's sound setting to name a copy of the file in the shared folder. */
	static void assertSoundSet(Host host, String setting, String folder, String file) throws InterruptedException
	{
		host.waitFor(setting, () -> Settings.System.getString(host.app.getContentResolver(), setting) != null);
		assertTrue(Settings.System.getString(host.app.getContentResolver(), setting).startsWith("content://media/"));
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(folder), file).exists());
	}

	static String shared(AndromoActivity screen)
	{
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void showsItsTitleTheExpandedListAndTheControls() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273129 screen = open(host, Audio273129.class, 6).get();
			assertEquals("Lagu Regeska", screen.getSupportActionBar().getTitle());
			assertEquals(Arrays.asList("Bundled track", "Bundled track two", "Remote song", "Live radio", "First episode", "Second episode"),
					titles(screen));
			assertEquals("Bundled track", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		}
		//	The feed is gone: a second start within a day shows the saved playlist
		open(host, Audio273129.class, 6);
	}

	@Test
	public void aTapPlaysTheTrackAndTheControlsWork() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273129 screen = open(host, Audio273129.class, 6).get();
			row(screen, 1).performClick();
			host.run();
			assertTrue(host.audioService.isPlaying());
			assertEquals("Bundled track two", text(screen, R.id.track_title));
			assertTrue(row(screen, 1).isActivated());
			assertFalse(row(screen, 0).isActivated());
			assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
			assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals("0:03", text(screen, R.id.time_current));
			assertEquals("1:00", text(screen, R.id.time_total));
			assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 3000);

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
			assertEquals("Remote song", text(screen, R.id.track_title));
			tap(host, screen, R.id.prev);
			assertEquals("Bundled track two", text(screen, R.id.track_title));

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
			Audio273129 screen = open(host, Audio273129.class, 6).get();
			pick(host, screen, R.id.share);
			assertEquals("Listening to Kompilasi Lagu Regeska", shared(screen));
			row(screen, 0).performClick();
			host.run();
			pick(host, screen, R.id.share);
			assertEquals("Listening to Bundled track", shared(screen));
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
			SharedPreferences modes = screen.getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity", 0);
			assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
			assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));

			pick(host, screen, R.id.refresh);
			assertNotNull(menuItem(screen, R.id.refresh).getActionView());
			host.waitFor("the expanded list", () -> menuItem(screen, R.id.refresh).getActionView() == null);

			Audio273129 again = open(host, Audio273129.class, 6).get();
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
			Audio273129 screen = open(host, Audio273129.class, 6).get();
			assertTrue(choose(host, screen, 0, R.string.audio_context_menu_track_info) instanceof ProgressDialog);
			Dialog sheet = sheet(host, "Title of track1.wav");
			assertEquals("Artist of track1.wav", text(sheet, R.id.artist_text));
			assertEquals("Album of track1.wav", text(sheet, R.id.album_text));
			assertEquals("2024", text(sheet, R.id.year_text));
			assertEquals("A track inside the app", text(sheet, R.id.description_text));
			close(sheet);

			choose(host, screen, 3, R.string.audio_context_menu_track_info);
			sheet = sheet(host, "Live radio");
			assertTrue(text(sheet, R.id.title_text).endsWith("Regeska - Live Song"));
			assertTrue(text(sheet, R.id.shoutcast_text).contains("Listeners: 3 (7 unique)"));
			assertTrue(text(sheet, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
			close(sheet);

			choose(host, screen, 0, R.string.audio_context_menu_ringtone);
			allowSounds(host, screen);
			assertSoundSet(host, Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, "track1.wav");
			choose(host, screen, 2, R.string.audio_context_menu_notification_sound);
			assertSoundSet(host, Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, "song.wav");
			choose(host, screen, 1, R.string.audio_context_menu_alarm_sound);
			assertSoundSet(host, Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, "track2.wav");

			choose(host, screen, 1, R.string.audio_context_menu_share);
			assertEquals("Listening to Bundled track two", shared(screen));
		}
	}

	@Test
	public void recreationKeepsTheSheetTheListPositionAndTheModes() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			ActivityController<Audio273129> controller = open(host, Audio273129.class, 6);
			Audio273129 screen = controller.get();
			tap(host, screen, R.id.indicator_repeat);
			((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(5);
			choose(host, screen, 5, R.string.audio_context_menu_track_info);
			sheet(host, "Second episode");
			int first = ((LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
			assertTrue(first > 0);

			controller.recreate();
			host.waitFor("the list again", () -> titles(controller.get()).size() == 6);
			Audio273129 again = controller.get();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertEquals("Second episode", text(ShadowDialog.getLatestDialog(), R.id.title_text));
			assertEquals(first, ((LinearLayoutManager) ((RecyclerView) again.findViewById(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
			again.invalidateOptionsMenu();
			ShadowLooper.idleMainLooper();
			assertTrue(menuItem(again, R.id.repeat_mode_single).isChecked());
		}
	}

	/** A track that can't be copied is reported, and no sound is changed. */
	@Test
	public void setRingtoneServiceReportsACopyItCannotMake() throws Exception
	{
		Host host = new Host();
		List<String> replies = new ArrayList<>();
		host.app.registerReceiver(new android.content.BroadcastReceiver()
		{
			@Override
			public void onReceive(android.content.Context context, Intent intent)
			{
				replies.add(intent.getAction());
			}
		}, new android.content.IntentFilter("com.fenvivo.kompilasilaguregeska.SetRingtoneService.ERROR"), android.content.Context.RECEIVER_NOT_EXPORTED);
		host.app.startService(new Intent(host.app, SetRingtoneService.class)
				.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.AUDIO_ITEM", new AudioItem("missing.wav", "Missing", null, Playlist.TrackType.ASSET))
				.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.AUDIO_FOLDER", "Audio273129")
				.putExtra("com.fenvivo.kompilasilaguregeska.SetRingtoneService.RINGTONE_TYPE", 1));
		host.waitFor("the error", () -> !replies.isEmpty());
		assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.RINGTONE));
	}

	@Test
	public void aLiveStreamIsNoRingtoneAndADownHostLeavesNoPlaylist() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273129 screen = open(host, Audio273129.class, 6).get();
			choose(host, screen, 3, R.string.audio_context_menu_ringtone);
			allowSounds(host, screen);
			assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
			assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.RINGTONE));
		}
		host.app.deleteFile("Audio273129_playlist.json");
		Audio273129 down = host.launch(Audio273129.class).get();
		host.waitFor("the expansion to fail", () -> Audio273129_PlaylistManager.readStatus(down) == PlaylistStatus.ERROR_EXPANDING);
		host.run();
		assertNull(menuItem(down, R.id.refresh).getActionView());
		tap(host, down, R.id.next);
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
		assertFalse(host.audioService.isPlaying());
	}
}
