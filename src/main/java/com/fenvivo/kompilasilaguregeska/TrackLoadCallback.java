/*
 * Passes a TrackResolver's result to the screen that started it, pairing the status with the item
 * given at construction; errors only record the html.
 */
package com.fenvivo.kompilasilaguregeska;

/**
 * Only response codes -3 and -1 store the html on owner.lastBadHtml. Every other code is ignored.
 */
final class TrackLoadCallback implements TrackResolver.TrackResolverCallback {
    final Audio273131 owner;
    final AudioItem item;

    TrackLoadCallback(Audio273131 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(TrackData trackData) {
        owner.showTrackInfo(item, trackData);
    }

    @Override
    public final void onError(String html, int responseCode) {
        switch (responseCode)
        {
            // -3 brings an HTTP error answer's body and -1 a page that did not parse; -2 leaves
            // lastBadHtml as it was.
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
