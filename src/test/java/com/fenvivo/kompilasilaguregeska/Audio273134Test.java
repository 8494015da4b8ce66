/*
 * Checks the Audio273134 screen through the shared checks of Audio273129Test, then adds the share
 * of a remote song and two tests where the live stream's status page answers 503. In those two
 * tests the remote host stays up for the whole test, and the track info for position 3 is asked
 * for from the context menu. Host.waitFor then runs the app until the screen has kept the page in
 * lastInfoHtml or has shown the error toast.
 */
package com.fenvivo.kompilasilaguregeska;

import static com.fenvivo.kompilasilaguregeska.Audio273129Test.choose;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.contextMenu;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.keepsAcrossRecreation;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.modesStopRefreshAndShare;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.open;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.playsAndControls;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.shared;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.showsTitleListAndControls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio273134Test
{
	/** The remote host with its feed, whose live stream's status page answers 503 with this page. */
	static TestHttpServer remoteHostDown(String page) throws Exception
	{
		// Port 8765 serves the 503 page at /7.html beside a feed that answers 200, read from
		// stubs/remote/feed.xml; that path is relative to the directory the tests run in.
		return new TestHttpServer(8765).serve("/7.html", 503, "text/html", page)
				.serve("/feed.xml", 200, "application/rss+xml", Files.readAllBytes(Paths.get("stubs/remote/feed.xml")));
	}

	@Test
	public void showsItsTitleTheExpandedListAndTheControls() throws Exception
	{
		showsTitleListAndControls(new Host(), Audio273134.class, "Regeska Radio",
				"Bundled song", "Bundled song two", "Remote song", "Regeska live", "First episode", "Second episode");
	}

	@Test
	public void aTapPlaysTheTrackAndTheControlsWork() throws Exception
	{
		playsAndControls(new Host(), Audio273134.class, 6, "Bundled song two", "Remote song");
	}

	@Test
	public void theModesStopGoToCurrentTrackRefreshAndShareWork() throws Exception
	{
		modesStopRefreshAndShare(new Host(), Audio273134.class, 6, "Bundled song");
	}

	@Test
	public void theContextMenuShowsTrackInfoSetsSoundsAndShares() throws Exception
	{
		Host host = new Host();
		Audio273134 screen = contextMenu(host, Audio273134.class, 6, "Bundled song", "track1.wav", "A song inside the app",
				"Regeska live", "track2.wav", "Bundled song two");
		//	A remote song is shared with its address
		choose(host, screen, 2, R.string.audio_context_menu_share);
		// The shared text is "Listening to", then the title, then the track's address on the
		// remote host.
		assertEquals("Listening to Remote song http://localhost:8765/song.wav", shared(screen));
	}

	@Test
	public void recreationKeepsTheSheetTheListPositionTheModesAndTheStatusPage() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = remoteHostDown("<html>Down</html>"))
		{
			ActivityController<Audio273134> controller = open(host, Audio273134.class, 6);
			choose(host, controller.get(), 3, R.string.audio_context_menu_track_info);
			// Recreation waits until the page has been kept, so the assertion after it checks that
			// the page survives recreation and did not simply arrive later.
			host.waitFor("the kept page", () -> controller.get().lastInfoHtml != null);
			keepsAcrossRecreation(host, controller, 6);
			assertEquals("<html>Down</html>", controller.get().lastInfoHtml);
		}
	}

	@Test
	public void aStatusPageAnsweringAnErrorIsKeptAndTheErrorToastShows() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = remoteHostDown("<html>Down</html>"))
		{
			Audio273134 screen = open(host, Audio273134.class, 6).get();
			// choose hands back the dialog it opened, here the progress dialog, and the test
			// expects it to be closed once the error toast has shown.
			Dialog progress = choose(host, screen, 3, R.string.audio_context_menu_track_info);
			host.waitFor("the error toast", () -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("<html>Down</html>", screen.lastInfoHtml);
			assertFalse(progress.isShowing());
		}
	}
}
