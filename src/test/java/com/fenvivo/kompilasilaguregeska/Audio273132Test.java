package com.fenvivo.kompilasilaguregeska;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio273132Test
{
	static View row(AndromoActivity screen, int position)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.scrollToPosition(position);
		ShadowLooper.idleMainLooper();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses the row and chooses the context menu's item of that title. */
	static void choose(AndromoActivity screen, int position, String item)
	{
		row(screen, position).performLongClick();
		ShadowLooper.idleMainLooper();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++)
		{
			if (item.equals(menu.getListView().getItemAtPosition(i).toString()))
			{
				menu.getListView().performItemClick(null, i, i);
			}
		}
	}

	/**
	 * Chooses the row's track info and waits until the progress, dialog 3, has gone. Robolectric's
	 * removeDialog forgets a dialog without dismissing it, so gone is removed.
	 */
	static void trackInfo(Host host, Audio273132 screen, int position) throws InterruptedException
	{
		choose(screen, position, "Track info");
		assertEquals(Integer.valueOf(3), shadowOf(screen).getLastShownDialogId());
		host.waitFor("the progress to close", () -> shadowOf(screen).getDialogById(3) == null);
	}

	static String sheet(int id)
	{
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	static Audio273132 launched(Host host) throws InterruptedException
	{
		Audio273132 screen = host.launch(Audio273132.class).get();
		host.waitFor("the list", () -> Audio273129Test.titles(screen).size() == 5);
		return screen;
	}

	@Test
	public void showsItsTitleAndTheExpandedListThenTheSavedOne() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273132 screen = launched(host);
			assertEquals("Regeska Klasik", screen.getSupportActionBar().getTitle());
			assertEquals(Arrays.asList("Bundled classic", "Remote classic", "Classic radio", "First episode", "Second episode"),
					Audio273129Test.titles(screen));
		}
		//	The feed is gone: a second start within a day shows the saved playlist
		Audio273132 again = launched(host);
		assertEquals(PlaylistStatus.FRESH, Audio273132_PlaylistManager.readStatus(again));
	}

	@Test
	public void aTapPlaysTheTrack() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273132 screen = launched(host);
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
			screen = launched(host);
			trackInfo(host, screen, 0);
			assertEquals("Artist of klasik1.wav", sheet(R.id.artist_text));
			assertEquals("Album of klasik1.wav", sheet(R.id.album_text));
			assertEquals("2024", sheet(R.id.year_text));
			assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
			trackInfo(host, screen, 2);
			assertEquals("Classic radio\n\nRegeska - Live Song", sheet(R.id.title_text));
			assertEquals("The stream is on air\nListeners: 3 (7 unique)\nPeak listeners: 12\nMax listeners: 100\nBitrate: 128 kbps",
					sheet(R.id.shoutcast_text));
			assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
		}
		//	The stream's server is gone: no details, and the error toast
		trackInfo(host, screen, 2);
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStatusPageThatDoesNotParseIsKept() throws Exception
	{
		Host host = new Host();
		Audio273132 screen;
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			screen = launched(host);
		}
		String page = "<html><body>off air</body></html>";
		try (TestHttpServer stream = new TestHttpServer(8765).serve("/7.html", 200, "text/html", page))
		{
			trackInfo(host, screen, 2);
		}
		assertEquals(page, screen.lastMetadataHtml);
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}
}
