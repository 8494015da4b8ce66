/*
 * Resolver callback for one item. On success it passes the resolved data to owner.showTrackInfo.
 * On error it keeps the returned HTML in owner.lastBadHtml, but only for codes -3 and -1.
 */
package com.fenvivo.kompilasilaguregeska;

final class Audio273136TrackResolverCallback implements TrackResolver.TrackResolverCallback {

	final AudioItem item;
	final Audio273136 owner;
	
	Audio273136TrackResolverCallback(Audio273136 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResolved(TrackData trackData) {
		owner.showTrackInfo(item, trackData);
	}

	@Override
	public final void onError(String html, final int code) {
		// Any other code leaves lastBadHtml unchanged and does nothing else.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
		}
	}

}
