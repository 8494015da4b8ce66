package com.fenvivo.kompilasilaguregeska;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	private final Audio273134 activity;

	TrackInfoErrorToast(Audio273134 activity) {
		this.activity = activity;
	}

/**
 * If track info retrieval fails, dismiss the progress dialog
 * and use a toast to announce the error.
 */
@Override
public final void run() {
	// Progress dialog
	activity.removeDialog(3);
	// Only the progress dialog is dismissed. The track info fields and showingTrackInfo are left
	// untouched.
	android.widget.Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
