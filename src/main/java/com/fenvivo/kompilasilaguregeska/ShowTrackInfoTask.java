/*
 * Runnable that shows dialog 2 using only the item's own title and description, with artist,
 * album, year and Shoutcast blank. Unlike the listener, it calls updatePlaybackUi before setting
 * the fields and showingTrackInfo.
 */
package com.fenvivo.kompilasilaguregeska;

final class ShowTrackInfoTask implements Runnable {

	final Audio273136 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio273136 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopRefreshAnimation();
		owner.updatePlaybackUi();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
