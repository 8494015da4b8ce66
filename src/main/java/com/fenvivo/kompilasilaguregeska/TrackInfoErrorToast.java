/*
 * Posted on the owner's handler after a track-info lookup error: removes dialog 3, then shows a
 * long error toast.
 */
package com.fenvivo.kompilasilaguregeska;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final AndromoActivity owner;

	TrackInfoErrorToast(AndromoActivity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
