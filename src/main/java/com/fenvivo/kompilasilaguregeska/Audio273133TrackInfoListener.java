/*
 * Receives looked-up TrackInfo for an AudioItem and fills the owner's fields: title and
 * description come from the item, and artist, album and year come from the result. It then
 * refreshes the list and replaces dialog 3 with dialog 2.
 */
package com.fenvivo.kompilasilaguregeska;

final class Audio273133TrackInfoListener
  implements TrackInfoListener
{
  final Audio273133 owner;
  final AudioItem item;

  Audio273133TrackInfoListener(Audio273133 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.hideRefreshSpinner();
    this.owner.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year blanked.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // This path sets no shoutcast value, so the field is blanked.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshList();
    this.owner.showingTrackInfo = true;
    this.owner.updateSeekBar();
    this.owner.showDialog(2);
  }
}
