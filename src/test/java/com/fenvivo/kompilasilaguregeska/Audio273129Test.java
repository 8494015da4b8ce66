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
import android.content.pm.PackageManager;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of Audio273129, the launcher's first screen, and the steps and the bodies of the jobs
 * that the other screens' tests share.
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

	/** Opens a screen with the remote host up, and returns it once the host is gone. */
	static <T extends AndromoActivity> T openThenLoseTheHost(Host host, Class<T> screen, int rows) throws Exception
	{
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			return open(host, screen, rows).get();
		}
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
		answerSounds(host, screen, true);
	}

	/** Says yes to the system screen for changing settings where setting a sound asks, then answers the request for storage. */
	static void answerSounds(Host host, AndromoActivity screen, boolean storage)
	{
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		host.setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		if (storage)
		{
			shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {storage ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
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

	static int firstVisible(AndromoActivity screen)
	{
		return ((LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
	}

	/** Opens a screen while the remote host is up: it shows its title and the list of these tracks. */
	static <T extends AndromoActivity> T showsTitleAndList(Host host, Class<T> screen, String title, String... tracks) throws InterruptedException
	{
		T shown = open(host, screen, tracks.length).get();
		assertEquals(title, shown.getSupportActionBar().getTitle());
		assertEquals(Arrays.asList(tracks), titles(shown));
		assertEquals(tracks[0], ((TextView) row(shown, 0).findViewById(R.id.row_title)).getText().toString());
		return shown;
	}

	/**
	 * The job of showing the screen: the launcher lists it; it shows its title, its list and the
	 * controls of a stopped player; without the remote host, later, the saved list.
	 */
	static void showsTitleListAndControls(Host host, Class<? extends AndromoActivity> screen, String title, String... tracks) throws Exception
	{
		assertTrue(host.launcherScreens().contains(screen.getName()));
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			AndromoActivity shown = showsTitleAndList(host, screen, title, tracks);
			assertEquals(View.VISIBLE, shown.findViewById(R.id.play).getVisibility());
			assertEquals(View.GONE, shown.findViewById(R.id.pause).getVisibility());
		}
		//	The feed is gone: a second start within a day shows the saved playlist
		open(host, screen, tracks.length);
	}

	/** Taps a row: the service plays its track, and the row is marked as the current one. */
	static void playsRow(Host host, AndromoActivity screen, int position, String title)
	{
		row(screen, position).performClick();
		host.run();
		assertTrue(host.audioService.isPlaying());
		assertEquals(title, host.audioService.getCurrentItem().title);
		assertTrue(row(screen, position).isActivated());
	}

	/**
	 * The job of playing: a tap on the second row plays its track, with the time running; pause makes
	 * the time blink, play shows it again; next and previous, and the seek bar. Runs with the remote
	 * host up, and returns the screen once the host is gone.
	 */
	static <T extends AndromoActivity> T playsAndControls(Host host, Class<T> screen, int rows, String title, String nextTitle) throws Exception
	{
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			T shown = open(host, screen, rows).get();
			playsRow(host, shown, 1, title);
			assertEquals(title, text(shown, R.id.track_title));
			assertFalse(row(shown, 0).isActivated());
			assertEquals(View.GONE, shown.findViewById(R.id.play).getVisibility());
			assertEquals(View.VISIBLE, shown.findViewById(R.id.pause).getVisibility());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals("0:03", text(shown, R.id.time_current));
			assertEquals("1:00", text(shown, R.id.time_total));
			assertTrue(((SeekBar) shown.findViewById(R.id.seekbar)).getProgress() >= 3000);

			tap(host, shown, R.id.pause);
			assertTrue(host.audioService.isPaused());
			assertEquals(View.VISIBLE, shown.findViewById(R.id.play).getVisibility());
			View time = shown.findViewById(R.id.time_current);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			int blink = time.getVisibility();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(View.INVISIBLE + View.VISIBLE, blink + time.getVisibility());

			tap(host, shown, R.id.play);
			assertTrue(host.audioService.isPlaying());
			assertEquals(View.VISIBLE, time.getVisibility());
			tap(host, shown, R.id.next);
			assertEquals(nextTitle, text(shown, R.id.track_title));
			tap(host, shown, R.id.prev);
			assertEquals(title, text(shown, R.id.track_title));

			SeekBar seekBar = shown.findViewById(R.id.seekbar);
			shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
			host.run();
			assertEquals(30000, host.audioService.getPosition());
			assertEquals("0:30", text(shown, R.id.time_current));

			//	The list expanded again keeps the playing track as the current one
			pick(host, shown, R.id.refresh);
			host.waitFor("the expanded list", () -> menuItem(shown, R.id.refresh).getActionView() == null);
			tap(host, shown, R.id.next);
			assertEquals(nextTitle, text(shown, R.id.track_title));
			return shown;
		}
	}

	/**
	 * Shares with nothing playing and with the first track, playing and stopped; stop and go to the
	 * current track; the indicators and the menu set the modes, which the service and the preferences
	 * file that the screens share then hold; refresh expands the list again.
	 */
	static void setsTheModes(Host host, AndromoActivity screen, String first) throws InterruptedException
	{
		pick(host, screen, R.id.share);
		assertEquals("Listening to Kompilasi Lagu Regeska", shared(screen));
		playsRow(host, screen, 0, first);
		pick(host, screen, R.id.share);
		assertEquals("Listening to " + first, shared(screen));
		pick(host, screen, R.id.stop);
		assertTrue(host.audioService.isStopped());
		pick(host, screen, R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		pick(host, screen, R.id.share);
		assertEquals("Listening to " + first, shared(screen));

		tap(host, screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		tap(host, screen, R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		pick(host, screen, R.id.repeat_mode_all);
		pick(host, screen, R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
		SharedPreferences modes = screen.getSharedPreferences("com.fenvivo.kompilasilaguregeska.AudioActivity", 0);
		assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
		assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));

		//	The progress shows before the manager is started, which may expand the list at once
		screen.onOptionsItemSelected(menuItem(screen, R.id.refresh));
		assertNotNull(menuItem(screen, R.id.refresh).getActionView());
		host.waitFor("the expanded list", () -> menuItem(screen, R.id.refresh).getActionView() == null);
	}

	/** A new start of a screen shows the modes that setsTheModes left, repeating all in order. */
	static void keepsTheModes(Host host, Class<? extends AndromoActivity> screen, int rows) throws InterruptedException
	{
		AndromoActivity again = open(host, screen, rows).get();
		again.invalidateOptionsMenu();
		ShadowLooper.idleMainLooper();
		assertTrue(menuItem(again, R.id.repeat_mode_all).isChecked());
		assertTrue(menuItem(again, R.id.shuffle_mode_off).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
	}

	/** The job of the menu: setsTheModes, then keepsTheModes. */
	static void modesStopRefreshAndShare(Host host, Class<? extends AndromoActivity> screen, int rows, String first) throws Exception
	{
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			setsTheModes(host, open(host, screen, rows).get(), first);
			keepsTheModes(host, screen, rows);
		}
	}

	/** A bundled track's info: the progress, then the sheet with its title, its file's tags and its description. */
	static void bundledSheet(Host host, AndromoActivity screen, int position, String title, String file, String description) throws InterruptedException
	{
		Dialog progress = choose(host, screen, position, R.string.audio_context_menu_track_info);
		assertTrue(progress instanceof ProgressDialog);
		Dialog sheet = sheet(host, title);
		assertFalse(progress.isShowing());
		assertEquals("Artist of " + file, text(sheet, R.id.artist_text));
		assertEquals("Album of " + file, text(sheet, R.id.album_text));
		assertEquals("2024", text(sheet, R.id.year_text));
		assertEquals(description, text(sheet, R.id.description_text));
		close(sheet);
	}

	/** The live stream's info: the progress, then the sheet with the song on air and the status of the stream's server. */
	static void streamSheet(Host host, AndromoActivity screen, int position, String title) throws InterruptedException
	{
		Dialog progress = choose(host, screen, position, R.string.audio_context_menu_track_info);
		assertTrue(progress instanceof ProgressDialog);
		Dialog sheet = sheet(host, title);
		assertFalse(progress.isShowing());
		assertEquals(title + "\n\nRegeska - Live Song", text(sheet, R.id.title_text));
		assertEquals("The stream is on air\nListeners: 3 (7 unique)\nPeak listeners: 12\nMax listeners: 100\nBitrate: 128 kbps",
				text(sheet, R.id.shoutcast_text));
		close(sheet);
	}

	/**
	 * The job of the context menu, on a list of bundled tracks and then a remote song, a live stream
	 * and a podcast's two episodes: the sheets of the first track and of the stream; the first track
	 * as the ringtone, the remote song as the notification sound, the last bundled track as the
	 * alarm; the second track shared. Runs with the remote host up, and returns the screen once the
	 * host is gone.
	 */
	static <T extends AndromoActivity> T contextMenu(Host host, Class<T> screen, int rows, String sheetTitle, String file, String description,
			String stream, String lastFile, String second) throws Exception
	{
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			T shown = open(host, screen, rows).get();
			bundledSheet(host, shown, 0, sheetTitle, file, description);
			streamSheet(host, shown, rows - 3, stream);

			choose(host, shown, 0, R.string.audio_context_menu_ringtone);
			allowSounds(host, shown);
			assertSoundSet(host, Settings.System.RINGTONE, Environment.DIRECTORY_RINGTONES, file);
			choose(host, shown, rows - 4, R.string.audio_context_menu_notification_sound);
			assertSoundSet(host, Settings.System.NOTIFICATION_SOUND, Environment.DIRECTORY_NOTIFICATIONS, "song.wav");
			choose(host, shown, rows - 5, R.string.audio_context_menu_alarm_sound);
			assertSoundSet(host, Settings.System.ALARM_ALERT, Environment.DIRECTORY_ALARMS, lastFile);

			choose(host, shown, 1, R.string.audio_context_menu_share);
			assertEquals("Listening to " + second, shared(shown));
			return shown;
		}
	}

	/**
	 * With repeat set to the current song and the sheet of the last track, the second episode, open:
	 * recreation keeps the sheet, the list's position and the mode.
	 */
	static void keepsAcrossRecreation(Host host, ActivityController<? extends AndromoActivity> controller, int rows) throws InterruptedException
	{
		tap(host, controller.get(), R.id.indicator_repeat);
		choose(host, controller.get(), rows - 1, R.string.audio_context_menu_track_info);
		sheet(host, "Second episode");
		int first = firstVisible(controller.get());
		assertTrue(first > 0);

		controller.recreate();
		host.waitFor("the list again", () -> titles(controller.get()).size() == rows);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Second episode", text(ShadowDialog.getLatestDialog(), R.id.title_text));
		assertEquals(first, firstVisible(controller.get()));
		controller.get().invalidateOptionsMenu();
		ShadowLooper.idleMainLooper();
		assertTrue(menuItem(controller.get(), R.id.repeat_mode_single).isChecked());

		//	A bundled track's tags still being read when the screen is recreated come once it is back
		PausedExecutorService reads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(reads);
		close(ShadowDialog.getLatestDialog());
		choose(host, controller.get(), 0, R.string.audio_context_menu_track_info);
		controller.recreate();
		reads.runAll();
		assertTrue(text(sheet(host, ""), R.id.album_text).startsWith("Album of "));
	}

	/** The job of recreation: keepsAcrossRecreation with the remote host up. */
	static void recreation(Host host, Class<? extends AndromoActivity> screen, int rows) throws Exception
	{
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			keepsAcrossRecreation(host, open(host, screen, rows), rows);
		}
	}

	@Test
	public void showsItsTitleTheExpandedListAndTheControls() throws Exception
	{
		showsTitleListAndControls(new Host(), Audio273129.class, "Lagu Regeska",
				"Bundled track", "Bundled track two", "Remote song", "Live radio", "First episode", "Second episode");
	}

	@Test
	public void aTapPlaysTheTrackAndTheControlsWork() throws Exception
	{
		playsAndControls(new Host(), Audio273129.class, 6, "Bundled track two", "Remote song");
	}

	@Test
	public void theModesStopGoToCurrentTrackRefreshAndShareWork() throws Exception
	{
		modesStopRefreshAndShare(new Host(), Audio273129.class, 6, "Bundled track");
	}

	@Test
	public void theContextMenuShowsTrackInfoSetsSoundsAndShares() throws Exception
	{
		contextMenu(new Host(), Audio273129.class, 6, "Title of track1.wav", "track1.wav", "A track inside the app",
				"Live radio", "track2.wav", "Bundled track two");
	}

	@Test
	public void recreationKeepsTheSheetTheListPositionAndTheModes() throws Exception
	{
		recreation(new Host(), Audio273129.class, 6);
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
		host.waitFor("the spinner to stop", () -> Audio273129_PlaylistManager.readStatus(down) == PlaylistStatus.ERROR_EXPANDING
				&& menuItem(down, R.id.refresh).getActionView() == null);
		tap(host, down, R.id.next);
		assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
		assertFalse(host.audioService.isPlaying());
	}
}
