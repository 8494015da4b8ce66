/*
 * Shows dialog 2 with only the item's title and description, with artist, album, year and
 * shoutcast left blank, after closing dialog 3.
 */
package com.fenvivo.kompilasilaguregeska;

final class TrackInfoDialogRunnable implements Runnable {
	final AudioItem item;
	final Audio273132 owner;

	TrackInfoDialogRunnable(Audio273132 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoDialog();
		// Views are refreshed here before the fields are refilled, unlike in
		// TrackInfoDialogListener.
		owner.refreshTrackInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
