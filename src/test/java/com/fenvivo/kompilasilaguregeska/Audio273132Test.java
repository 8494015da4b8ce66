package com.fenvivo.kompilasilaguregeska;

import static com.fenvivo.kompilasilaguregeska.Audio273129Test.choose;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.close;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.open;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.row;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.sheet;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.text;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio273132Test
{
	/** Chooses a row's track info; returns the progress, dialog 3, that is up then. */
	static Dialog trackInfo(Host host, AndromoActivity screen, int position)
	{
		Dialog progress = choose(host, screen, position, R.string.audio_context_menu_track_info);
		assertTrue(progress instanceof ProgressDialog);
		return progress;
	}

	@Test
	public void showsItsTitleAndTheExpandedListThenTheSavedOne() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273132 screen = open(host, Audio273132.class, 5).get();
			assertEquals("Regeska Klasik", screen.getSupportActionBar().getTitle());
			assertEquals(Arrays.asList("Bundled classic", "Remote classic", "Classic radio", "First episode", "Second episode"), titles(screen));
		}
		//	The feed is gone: a second start within a day shows the saved playlist
		Audio273132 again = open(host, Audio273132.class, 5).get();
		assertEquals(PlaylistStatus.FRESH, Audio273132_PlaylistManager.readStatus(again));
	}

	@Test
	public void aTapPlaysTheTrack() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273132 screen = open(host, Audio273132.class, 5).get();
			row(screen, 1).performClick();
			host.run();
			assertTrue(host.audioService.isPlaying());
			assertEquals("Remote classic", host.audioService.getCurrentItem().title);
			assertTrue(row(screen, 1).isActivated());
		}
	}

	@Test
	public void trackInfoShowsTagsAndTheStreamsStatusAndTheProgressAlwaysCloses() throws Exception
	{
		Host host = new Host();
		Audio273132 screen;
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			screen = open(host, Audio273132.class, 5).get();
			Dialog progress = trackInfo(host, screen, 0);
			Dialog sheet = sheet(host, "Bundled classic");
			assertFalse(progress.isShowing());
			assertEquals("Artist of klasik1.wav", text(sheet, R.id.artist_text));
			assertEquals("Album of klasik1.wav", text(sheet, R.id.album_text));
			assertEquals("2024", text(sheet, R.id.year_text));
			close(sheet);

			progress = trackInfo(host, screen, 2);
			sheet = sheet(host, "Classic radio");
			assertFalse(progress.isShowing());
			assertEquals("Classic radio\n\nRegeska - Live Song", text(sheet, R.id.title_text));
			assertEquals("The stream is on air\nListeners: 3 (7 unique)\nPeak listeners: 12\nMax listeners: 100\nBitrate: 128 kbps",
					text(sheet, R.id.shoutcast_text));
			close(sheet);
		}
		//	The stream's server is gone: the error toast
		Dialog progress = trackInfo(host, screen, 2);
		host.waitFor("the progress to close", () -> !progress.isShowing());
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStatusPageThatDoesNotParseIsKept() throws Exception
	{
		Host host = new Host();
		Audio273132 screen;
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			screen = open(host, Audio273132.class, 5).get();
		}
		String page = "<html><body>off air</body></html>";
		try (TestHttpServer stream = new TestHttpServer(8765).serve("/7.html", 200, "text/html", page))
		{
			Dialog progress = trackInfo(host, screen, 2);
			host.waitFor("the progress to close", () -> !progress.isShowing());
		}
		assertEquals(page, screen.lastMetadataHtml);
	}
}
