package com.fenvivo.kompilasilaguregeska;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio273129Test
{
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

	@Test
	public void showsItsTitleTheExpandedListAndTheControls() throws Exception
	{
		List<String> expanded = Arrays.asList("Bundled track", "Bundled track two", "Remote song", "Live radio", "First episode", "Second episode");
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273129 screen = host.launch(Audio273129.class).get();
			host.waitFor("the expanded list", () -> titles(screen).size() == 6);
			assertEquals("Lagu Regeska", screen.getSupportActionBar().getTitle());
			assertEquals(expanded, titles(screen));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		}
		//	The feed is gone: a second start within a day shows the saved playlist
		Audio273129 again = host.launch(Audio273129.class).get();
		host.waitFor("the saved list", () -> titles(again).size() == 6);
		assertEquals(PlaylistStatus.FRESH, Audio273129_PlaylistManager.readStatus(again));
	}
}
