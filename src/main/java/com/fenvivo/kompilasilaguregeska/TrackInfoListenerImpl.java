package com.fenvivo.kompilasilaguregeska;

final class TrackInfoListenerImpl implements TrackInfoListener {
	private final Audio273134 activity;
	private final AudioItem item;

	/**
	 * Creates a callback to perform a given action on the
	 * information obtained for some track. In this case, the
	 * action is to hide the 'progress dialog' and show the
	 * track information dialog.
	 */
	TrackInfoListenerImpl(Audio273134 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Called when the track information was retrieved.
	 * @param ti - info about the track, may be null if no info was found
	 */
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Progress dialog
		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.trackInfoTitle = item.title;
		if (ti != null) {
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
		} else {
			// With no info, artist, album and year are blanked so the previous track's values are
			// not shown.
			activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Paint the UI with the given info now
		activity.refreshList();
		// The flag must be set before updateSeekBar() so the controls reflect the track info
		// being shown.
		activity.showingTrackInfo = true;
		activity.updateSeekBar();
		// Track information dialog
		activity.showDialog(2);
	}

}
