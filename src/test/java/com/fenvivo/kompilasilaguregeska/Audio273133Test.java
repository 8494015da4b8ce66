/*
 * Checks the Audio273133 screen by passing its class, its title and its track names to the shared
 * checks of Audio273129Test, and adds two checks of its own: modes that reach the saved state, and
 * a status page that does not parse. Each test builds a fresh Host, which hands the one
 * AudioService's binder to the screen and runs the services the screen starts. Tests that need the
 * remote host hold a TestHttpServer in try-with-resources, so the server closes when the test body
 * ends.
 */
package com.fenvivo.kompilasilaguregeska;

import static com.fenvivo.kompilasilaguregeska.Audio273129Test.choose;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.contextMenu;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.keepsTheModes;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.open;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.openThenLoseTheHost;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.playsAndControls;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.recreation;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.setsTheModes;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.sheet;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.showsTitleListAndControls;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.text;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of Audio273133, opened as the launcher opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio273133Test
{
	@Test
	public void showsItsTitleTheExpandedListAndTheControls() throws Exception
	{
		showsTitleListAndControls(new Host(), Audio273133.class, "Regeska Remix",
				"Remix one", "Remix two", "Remote remix", "Live remix radio", "First episode", "Second episode");
	}

	@Test
	public void aTapPlaysTheTrackAndTheControlsWork() throws Exception
	{
		playsAndControls(new Host(), Audio273133.class, 6, "Remix two", "Remote remix");
	}

	@Test
	public void theModesStopGoToCurrentTrackRefreshAndShareWork() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273133 screen = open(host, Audio273133.class, 6).get();
			setsTheModes(host, screen, "Remix one");
			// Host.waitFor keeps running the app until the playlist manager reads SAVED, so
			// keepsTheModes starts only after the modes are saved; after 500 rounds of 20 ms it
			// gives up with an AssertionError naming "the saved list".
			host.waitFor("the saved list", () -> Audio273133_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
			keepsTheModes(host, Audio273133.class, 6);
		}
	}

	@Test
	public void theContextMenuShowsTrackInfoSetsSoundsAndShares() throws Exception
	{
		contextMenu(new Host(), Audio273133.class, 6, "Remix one", "remix1.wav", "A remix inside the app",
				"Live remix radio", "remix2.wav", "Remix two");
	}

	@Test
	public void recreationKeepsTheSheetTheListPositionAndTheModes() throws Exception
	{
		recreation(new Host(), Audio273133.class, 6);
	}

	@Test
	public void aStatusPageThatDoesNotParseIsKeptAndTheSheetShowsNoStreamDetails() throws Exception
	{
		Host host = new Host();
		Audio273133 screen = openThenLoseTheHost(host, Audio273133.class, 6);
		String page = "<html><body>The server is being set up</body></html>";
		// The server on port 8765 starts only after the screen is open, and it answers 200 with
		// plain HTML where a status page is expected.
		try (TestHttpServer remote = new TestHttpServer(8765).serve("/7.html", 200, "text/html", page))
		{
			// Position 3 is the fourth title passed above, "Live remix radio", and the sheet's
			// title then confirms it.
			choose(host, screen, 3, R.string.audio_context_menu_track_info);
			Dialog sheet = sheet(host, "Live remix radio");
			assertEquals("Live remix radio", text(sheet, R.id.title_text));
			assertEquals(View.GONE, sheet.findViewById(R.id.shoutcast_text).getVisibility());
			// The page that could not be parsed is kept word for word in lastBadHtml.
			assertEquals(page, screen.lastBadHtml);
		}
	}
}
