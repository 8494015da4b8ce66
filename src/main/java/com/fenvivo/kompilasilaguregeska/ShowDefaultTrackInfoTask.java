/*
 * Shows the track info dialog for an item using only the item's title and description, with
 * artist, album, year and shoutcast cleared to empty strings. It first removes dialog 3 and fills
 * the fields, then shows dialog 2.
 */
package com.fenvivo.kompilasilaguregeska;

final class ShowDefaultTrackInfoTask implements Runnable {
    final Audio273131 owner;
    final AudioItem item;

    ShowDefaultTrackInfoTask(Audio273131 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.updateSeekBar();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);

    }
}
