/*
 * Robolectric tests for the seven-row Audio273130 screen. Most tests hand a new Host, the screen
 * class and the row count to the shared checks in Audio273129Test, and pass only the titles and
 * file names that belong to this screen. Tests that need network tracks run inside a
 * TestHttpServer from remoteHost, and some then check what happens once that server is closed. The
 * shared-service test opens Audio273129 and this screen in turn on one Host, so its order of
 * pause, stop, restart and resume matters.
 */
package com.fenvivo.kompilasilaguregeska;

import static com.fenvivo.kompilasilaguregeska.Audio273129Test.choose;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.contextMenu;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.modesStopRefreshAndShare;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.open;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.playsAndControls;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.recreation;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.row;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.showsTitleListAndControls;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.tap;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
	/**
	 * Row count passed to the shared helpers; it matches the seven titles listed in the first
	 * test.
	 */
	private static final int ROWS = 7;

	@Test
	public void showsItsTitleTheExpandedListAndTheControls() throws Exception
	{
		showsTitleListAndControls(new Host(), Audio273130.class, "Regeska Hits",
				"Track one", "Track two", "Track three", "Hit song", "Hits radio", "First episode", "Second episode");
	}

	@Test
	public void aTapPlaysTheTrackAndTheControlsWork() throws Exception
	{
		playsAndControls(new Host(), Audio273130.class, ROWS, "Track two", "Track three");
	}

	@Test
	public void theModesStopGoToCurrentTrackRefreshAndShareWork() throws Exception
	{
		modesStopRefreshAndShare(new Host(), Audio273130.class, ROWS, "Track one");
	}

	@Test
	public void theContextMenuShowsTrackInfoSetsSoundsAndShares() throws Exception
	{
		Host host = new Host();
		Audio273130 screen = contextMenu(host, Audio273130.class, ROWS, "Track one", "track1.wav", "First bundled track",
				"Hits radio", "track3.wav", "Track two");
		//	With the host gone the stream's status can't be read
		Dialog progress = choose(host, screen, 4, R.string.audio_context_menu_track_info);
		// Closing the progress dialog marks the end of the background read, so the toast is
		// checked only after waitFor sees it gone.
		host.waitFor("the error toast", () -> !progress.isShowing());
		// startsWith leaves the text after the colon unchecked, so any failure message after the
		// URL passes.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to read http://localhost:8765/live.wav: "));
	}

	@Test
	public void recreationKeepsTheSheetTheListPositionAndTheModes() throws Exception
	{
		recreation(new Host(), Audio273130.class, ROWS);
	}

	@Test
	public void twoScreensInTurnShareTheOneAudioService() throws Exception
	{
		Host host = new Host();
		// try-with-resources closes the remote server only after both screens are done with it.
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			ActivityController<Audio273129> first = open(host, Audio273129.class, 6);
			// Row 0 of Audio273129 is the track checked as "Bundled track" once host.run lets the
			// queued work finish.
			row(first.get(), 0).performClick();
			host.run();
			assertEquals("Bundled track", host.audioService.getTitle());
			// The first screen is paused and stopped before the second opens, so the two take
			// turns on the one service.
			first.pause().stop();

			ActivityController<Audio273130> second = open(host, Audio273130.class, ROWS);
			assertEquals("Track one", titles(second.get()).get(0));
			row(second.get(), 2).performClick();
			host.run();
			assertTrue(host.audioService.isPlaying());
			assertEquals("Track three", host.audioService.getTitle());
			// The playlist's folder names the screen that loaded it, which ties the playing track
			// to Audio273130.
			assertEquals("Audio273130", host.audioService.getPlaylist().folder);
			second.pause().stop();

			//	Back on Audio273129: its seek bar and its next leave the other screen's track alone
			first.restart().resume();
			host.run();
			// A disabled seek bar shows the first screen does not treat the other screen's track
			// as its own.
			assertFalse(first.get().findViewById(R.id.seekbar).isEnabled());
			tap(host, first.get(), R.id.next);
			// After next, the service must still play Track three.
			assertEquals("Track three", host.audioService.getTitle());
			assertTrue(host.audioService.isPlaying());
		}
	}

	@Test
	public void trackInfoOnAFileThatCantBeReadGivesItsToast() throws Exception
	{
		Host host = new Host();
		// Registered before the screen opens, so Robolectric's retriever throws
		// IllegalArgumentException for the remote song's URL with no headers.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8765/song.wav", new HashMap<>()),
				new IllegalArgumentException());
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273130 screen = open(host, Audio273130.class, ROWS).get();
			Dialog progress = choose(host, screen, 3, R.string.audio_context_menu_track_info);
			host.waitFor("the toast", () -> !progress.isShowing());
			// Here the whole toast is compared, including its fixed ending.
			assertEquals("Unable to read http://localhost:8765/song.wav: an unexpected error", ShadowToast.getTextOfLatestToast());
		}
	}
}
