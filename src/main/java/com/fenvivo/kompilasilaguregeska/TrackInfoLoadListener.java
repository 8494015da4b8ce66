/*
 * Receives the result of a track info lookup for one item and fills the owner's track info fields,
 * then removes dialog 3 and shows dialog 2. Artist, album and year come from the TrackInfo, or are
 * empty strings when it is null. Title and description always come from the item, and shoutcast is
 * always cleared.
 */
package com.fenvivo.kompilasilaguregeska;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio273131 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio273131 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // data is ready, so remove the waiting dialog
        // and show the track info dialog
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackList();
        owner.showingTrackInfo = true;
        owner.updateSeekBar();
        owner.showDialog(2);
     }
 }
