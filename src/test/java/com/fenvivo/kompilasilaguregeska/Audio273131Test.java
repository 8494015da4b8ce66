/*
 * Robolectric tests for the six-row Audio273131 screen. Most tests delegate to Audio273129Test's
 * shared checks and pass this screen's titles and bundled file names. The mode and live-stream
 * tests run inside a remote TestHttpServer. openThenLoseTheHost instead leaves the stream
 * unreachable, so track info has to fail. The modes test ends by starting this screen and
 * Audio273129 again on the same Host, so modes set here must show on both.
 */
package com.fenvivo.kompilasilaguregeska;

import static com.fenvivo.kompilasilaguregeska.Audio273129Test.allowSounds;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.choose;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.contextMenu;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.keepsTheModes;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.open;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.openThenLoseTheHost;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.pick;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.playsAndControls;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.recreation;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.setsTheModes;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.showsTitleListAndControls;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of Audio273131, opened as the launcher opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio273131Test
{
	@Test
	public void showsItsTitleTheExpandedListAndTheControls() throws Exception
	{
		showsTitleListAndControls(new Host(), Audio273131.class, "Regeska Akustik",
				"First bundled song", "Second bundled song", "Remote song", "Live radio", "First episode", "Second episode");
	}

	@Test
	public void aTapPlaysTheTrackAndTheControlsWork() throws Exception
	{
		playsAndControls(new Host(), Audio273131.class, 6, "Second bundled song", "Remote song");
	}

	@Test
	public void theModesStopGoToCurrentTrackRefreshAndShareWork() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273131 screen = open(host, Audio273131.class, 6).get();
			setsTheModes(host, screen, "First bundled song");
			// Shuffle is turned on from the menu, so a tap on its indicator must switch it back
			// off, and the toast confirms that.
			pick(host, screen, R.id.shuffle_mode_on);
			tap(host, screen, R.id.indicator_shuffle);
			assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
			//	A new start of this screen and the first screen read the modes from the file they share
			keepsTheModes(host, Audio273131.class, 6);
			// This check runs second, against the first screen, on the same Host and so on the
			// same saved modes.
			keepsTheModes(host, Audio273129.class, 6);
		}
	}

	@Test
	public void theContextMenuShowsTrackInfoSetsSoundsAndShares() throws Exception
	{
		contextMenu(new Host(), Audio273131.class, 6, "First bundled song", "track1.wav", "A song inside the app",
				"Live radio", "track2.wav", "Second bundled song");
	}

	@Test
	public void recreationKeepsTheSheetTheListPositionAndTheModes() throws Exception
	{
		recreation(new Host(), Audio273131.class, 6);
	}

	@Test
	public void aLiveStreamIsNoNotificationSound() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273131 screen = open(host, Audio273131.class, 6).get();
			// Row 3 is "Live radio" in the title order listed above.
			choose(host, screen, 3, R.string.audio_context_menu_notification_sound);
			// The refusal toast and the unset setting are checked only after allowSounds has run.
			allowSounds(host, screen);
			assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
			// A null system value shows that no notification sound was written at all.
			assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		}
	}

	@Test
	public void aStreamWhoseStatusCannotBeHadGivesTheErrorToast() throws Exception
	{
		Host host = new Host();
		Audio273131 screen = openThenLoseTheHost(host, Audio273131.class, 6);
		choose(host, screen, 3, R.string.audio_context_menu_track_info);
		// waitFor polls until this exact text is the latest toast.
		host.waitFor("the error toast", () -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
		// Every dialog shown so far must be closed, so the progress does not stay up after the
		// failure.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}
}
