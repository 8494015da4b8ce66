/*
 * Receives looked-up track info, closes dialog 3, copies the title and description from the item
 * and the artist, album and year from the result into the owner, then rebuilds the text and opens
 * dialog 2.
 */
package com.fenvivo.kompilasilaguregeska;

final class TrackInfoDialogListener implements TrackInfoListener {
	final AudioItem item;
	final Audio273132 owner;

	TrackInfoDialogListener(Audio273132 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year rather than keeping the previous track's
		// values.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoViews();
		owner.showDialog(2);
	}
}
