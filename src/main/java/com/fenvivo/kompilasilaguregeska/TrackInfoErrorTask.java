/*
 * Runnable that closes dialog 3 and shows a long Toast with the unable_to_get_track_info string.
 */
package com.fenvivo.kompilasilaguregeska;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final AndromoActivity owner;
	
	TrackInfoErrorTask(AndromoActivity ctx) {
		owner = ctx;
	}
	
	/**
	 * It touches dialogs and a Toast, so it belongs on the activity's UI thread.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
