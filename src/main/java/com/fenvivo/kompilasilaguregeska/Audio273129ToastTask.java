package com.fenvivo.kompilasilaguregeska;

import android.widget.Toast;

final class Audio273129ToastTask
implements Runnable
{
	Audio273129ToastTask(Audio273129 _audio)
	{
		audio = _audio;
	}//Audio273129ToastTask

	@Override
	public final void run()
	{
		//	Show a toast for a major error
		audio.removeDialog(3);

		// The Audio273129 instance serves as the toast's context. The progress dialog is removed
		// before the toast appears.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}//run
	
	Audio273129 audio;
}//Audio273129ToastTask
