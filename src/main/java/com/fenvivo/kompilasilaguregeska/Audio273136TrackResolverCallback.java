package com.fenvivo.kompilasilaguregeska;

/**
 * Forwards a resolved track to its owner for display.
 */
final class Audio273136TrackResolverCallback implements TrackResolver.TrackResolverCallback {

	final AudioItem item;
	final Audio273136 owner;
	
	Audio273136TrackResolverCallback(Audio273136 ctx, AudioItem i) {
		owner = ctx;
		item = i;
	}
	
	@Override
	public final void onResolved(TrackData tData) {
		owner.showTrackInfo(item, tData);
	}

	@Override
	public final void onError(String what, final int extra) {
		// Only for codes -3 and -1 is the text kept in lastBadHtml; other codes are ignored.
		switch (extra) {
		case -3:
		case -1:
			owner.lastBadHtml = what;
		}
	}

}
