package com.fenvivo.kompilasilaguregeska;

final class TrackDataCallback implements TrackResolver.TrackResolverCallback {
	final Audio273132 owner;
	final AudioItem item;

	TrackDataCallback(Audio273132 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onResolved(TrackData trackData) {
		owner.showTrackInfo(item, trackData);
	}

	@Override
	public final void onError(String responseText, int errorCode) {
		// Keep the response text for these error codes
		switch (errorCode) {
			// Only these two error codes keep the response text in lastMetadataHtml. All other
			// errors leave it as it was.
			case -3:
			case -1:
				owner.lastMetadataHtml = responseText;
				break;
			default:
		}
		// On every error the progress gives way to the error toast.
		owner.clearTrackInfoDialog();
		owner.handler.post(new TrackInfoErrorToast(owner));
	}
}
