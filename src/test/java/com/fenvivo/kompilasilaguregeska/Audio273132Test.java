/*
 * Robolectric tests for the five-row Audio273132 screen, which has no controls and gets its
 * playlist from a feed served by a TestHttpServer. trackInfo wraps the shared choose helper and
 * asserts that a ProgressDialog comes up; the tests then wait for that dialog to close. Several
 * tests open the screen inside the server block and keep using it after the block has closed the
 * server. The work after the block therefore meets an unreachable remote host.
 */
package com.fenvivo.kompilasilaguregeska;

import static com.fenvivo.kompilasilaguregeska.Audio273129Test.bundledSheet;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.choose;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.open;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.openThenLoseTheHost;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.playsRow;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.sheet;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.showsTitleAndList;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.streamSheet;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.text;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio273132Test
{
	/** Chooses a row's track info; returns the progress, dialog 3, that is up then. */
	static Dialog trackInfo(Host host, AndromoActivity screen, int position)
	{
		// position selects the row; the menu item is always track info.
		Dialog progress = choose(host, screen, position, R.string.audio_context_menu_track_info);
		// Fails at once if the dialog that is up is not a progress, before any caller waits on
		// isShowing.
		assertTrue(progress instanceof ProgressDialog);
		return progress;
	}

	@Test
	public void showsItsTitleAndTheExpandedListThenTheSavedOne() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			showsTitleAndList(host, Audio273132.class, "Regeska Klasik",
					"Bundled classic", "Remote classic", "Classic radio", "First episode", "Second episode");
		}
		//	The feed is gone: a second start within a day shows the saved playlist
		Audio273132 again = open(host, Audio273132.class, 5).get();
		// readStatus on the reopened screen must report FRESH although the feed's server is
		// closed.
		assertEquals(PlaylistStatus.FRESH, Audio273132_PlaylistManager.readStatus(again));
	}

	@Test
	public void aTapPlaysTheTrack() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			// Row 1 is "Remote classic", which can only play while the server is open.
			playsRow(host, open(host, Audio273132.class, 5).get(), 1, "Remote classic");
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
			bundledSheet(host, screen, 0, "Bundled classic", "klasik1.wav", "A classic inside the app");
			streamSheet(host, screen, 2, "Classic radio");
		}
		//	The stream's server is gone: the error toast
		Dialog progress = trackInfo(host, screen, 2);
		host.waitFor("the progress to close", () -> !progress.isShowing());
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recreationKeepsTheOpenSheet() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			ActivityController<Audio273132> controller = open(host, Audio273132.class, 5);
			// Row 4 is "Second episode"; sheet then expects the sheet with that title.
			trackInfo(host, controller.get(), 4);
			sheet(host, "Second episode");

			// recreate tears down and rebuilds the activity, and controller.get() then returns the
			// new instance.
			controller.recreate();
			// The list must show all five titles again before the latest dialog is read.
			host.waitFor("the list again", () -> titles(controller.get()).size() == 5);
			// After recreation the latest dialog must be the restored sheet, still showing the
			// same title and description.
			Dialog sheet = ShadowDialog.getLatestDialog();
			assertTrue(sheet.isShowing());
			assertEquals("Second episode", text(sheet, R.id.title_text));
			assertEquals("The second episode", text(sheet, R.id.description_text));
		}
	}

	@Test
	public void aStatusPageThatDoesNotParseIsKept() throws Exception
	{
		Host host = new Host();
		Audio273132 screen = openThenLoseTheHost(host, Audio273132.class, 5);
		String page = "<html><body>off air</body></html>";
		// A plain server on port 8765 answers /7.html with the HTML page, standing where the lost
		// host was for this one request.
		try (TestHttpServer stream = new TestHttpServer(8765).serve("/7.html", 200, "text/html", page))
		{
			Dialog progress = trackInfo(host, screen, 2);
			host.waitFor("the progress to close", () -> !progress.isShowing());
		}
		// lastMetadataHtml must hold the raw page even though it does not parse as a status.
		assertEquals(page, screen.lastMetadataHtml);
	}
}
