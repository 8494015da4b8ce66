/*
 * Checks the Audio273136 screen through the shared checks of Audio273129Test and adds two checks
 * of its own. The first is that the current time stays shown while a track plays again after a
 * pause. The second is that refusing storage for an alarm sound starts no service and leaves the
 * system's alarm sound unset. The UI thread's looper is moved forward by hand with idleFor, so the
 * timing checks run on Robolectric's clock and not in real time.
 */
package com.fenvivo.kompilasilaguregeska;

import static com.fenvivo.kompilasilaguregeska.Audio273129Test.answerSounds;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.choose;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.contextMenu;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.modesStopRefreshAndShare;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.open;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.playsAndControls;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.recreation;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.showsTitleListAndControls;
import static com.fenvivo.kompilasilaguregeska.Audio273129Test.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of Audio273136, opened as the launcher opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio273136Test
{
	@Test
	public void showsItsTitleTheExpandedListAndTheControls() throws Exception
	{
		showsTitleListAndControls(new Host(), Audio273136.class, "Regeska Pilihan",
				"Regeska one", "Regeska two", "Regeska remote", "Regeska radio", "First episode", "Second episode");
	}

	@Test
	public void aTapPlaysTheTrackAndTheControlsWork() throws Exception
	{
		Host host = new Host();
		Audio273136 screen = playsAndControls(host, Audio273136.class, 6, "Regeska two", "Regeska remote");
		//	Paused again for a while and played again, the time stays shown while it plays
		tap(host, screen, R.id.pause);
		// 1500 ms pass on the looper's clock while the track is paused, before play is tapped
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		tap(host, screen, R.id.play);
		assertTrue(host.audioService.isPlaying());
		View time = screen.findViewById(R.id.time_current);
		// Three checks, 500 ms apart, cover the first 1000 ms after play, and the loop ends 1500
		// ms in.
		for (int i = 0; i < 3; i++)
		{
			assertEquals(View.VISIBLE, time.getVisibility());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
	}

	@Test
	public void theModesStopGoToCurrentTrackRefreshAndShareWork() throws Exception
	{
		modesStopRefreshAndShare(new Host(), Audio273136.class, 6, "Regeska one");
	}

	@Test
	public void theContextMenuShowsTrackInfoSetsSoundsAndShares() throws Exception
	{
		contextMenu(new Host(), Audio273136.class, 6, "Regeska one", "track1.wav", "A bundled track",
				"Regeska radio", "track2.wav", "Regeska two");
	}

	@Test
	public void recreationKeepsTheSheetTheListPositionAndTheModes() throws Exception
	{
		recreation(new Host(), Audio273136.class, 6);
	}

	@Test
	public void refusingStorageForAnAlarmSoundSetsNothing() throws Exception
	{
		Host host = new Host();
		try (TestHttpServer remote = TestHttpServer.remoteHost(true))
		{
			Audio273136 screen = open(host, Audio273136.class, 6).get();
			// Position 1 is "Regeska two" in the list passed above.
			choose(host, screen, 1, R.string.audio_context_menu_alarm_sound);
			answerSounds(host, screen, false);
			// No started-service intent is waiting and ALARM_ALERT is still unset, so the refusal
			// ended the job before any service or setting was touched.
			assertNull(shadowOf(host.app).getNextStartedService());
			assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
		}
	}
}
