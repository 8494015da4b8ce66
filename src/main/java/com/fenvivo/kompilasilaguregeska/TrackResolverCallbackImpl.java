package com.fenvivo.kompilasilaguregeska;

final class TrackResolverCallbackImpl implements TrackResolver.TrackResolverCallback {
	private final Audio273134 activity;
	private final AudioItem item;

	/**
	 * Creates a callback that shows the information resolved
	 * for the given track.
	 */
	TrackResolverCallbackImpl(Audio273134 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Called when the track information was resolved.
	 * @param ci - info about the track
	 */
	@Override
	public final void onResolved(TrackData ci) {
		activity.showTrackInfo(item, ci);
	}

	/**
	 * Called when the track could not be resolved. For the statuses
	 * -1 and -3 the text that could not be understood is kept.
	 * @param badHtml the text that could not be understood
	 * @param status the failure status
	 */
	@Override
	public final void onError(String badHtml, int status) {
		// Only statuses -1 and -3 keep the text. Any other failure is ignored, and lastInfoHtml
		// keeps its previous value.
		switch (status) {
		case -1:
		case -3:
			activity.lastInfoHtml = badHtml;
			break;
		default:
			break;
		}
	}
}
