/*
 * Listener for one AudioItem's track info. When info arrives, it closes dialog 3, stops the
 * refresh animation, and fills the owner's trackInfo fields, blanking artist, album and year when
 * info is null. It then refreshes the list, updates the playback UI and shows dialog 2.
 */
package com.fenvivo.kompilasilaguregeska;

final class Audio273136TrackInfoListener implements TrackInfoListener {

	final AudioItem item;
	final Audio273136 owner;
	
	Audio273136TrackInfoListener(Audio273136 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is blanked on both branches, and the description comes from the
		// item, not the received info.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		// Fields are set before updatePlaybackUi and showDialog so they reflect this item.
		owner.showingTrackInfo = true;
		owner.updatePlaybackUi();
		owner.showDialog(2);
	}

}
