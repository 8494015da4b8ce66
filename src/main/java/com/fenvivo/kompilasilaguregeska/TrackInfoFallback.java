package com.fenvivo.kompilasilaguregeska;

final class TrackInfoFallback implements Runnable {
	private final Audio273134 activity;
	private final AudioItem item;

	/**
	 * Creates a callback to perform a given action on the
	 * information obtained for some track. In this case, the
	 * action is to hide the 'progress dialog' and show the
	 * AUDIO ITEM DETAILS ONLY of the requested track.
	 */
	TrackInfoFallback(Audio273134 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Shows the track information dialog with the details
	 * of the audio item only.
	 */
	@Override
	public final void run() {
		// Paint the UI with the given info
		// Progress dialog
		activity.removeDialog(3);
		activity.hideRefreshAction();
		// Here updateSeekBar() runs before showingTrackInfo is set, unlike the regular listener.
		activity.updateSeekBar();

		activity.trackInfoTitle = item.title;
		// Everything but title and description is blanked, so no details from an earlier track
		// remain.
		activity.trackInfoArtist = activity.trackInfoAlbum =
			activity.trackInfoYear = activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshList();
		activity.showingTrackInfo = true;
		// Track information dialog
		activity.showDialog(2);
	}

}
