/*
 * Fills the owner's track-info fields from an AudioItem alone, then replaces dialog 3 with dialog
 * 2 after hiding the spinner and updating the seek bar.
 */
package com.fenvivo.kompilasilaguregeska;

final class Audio273133ShowTrackInfoTask
  implements Runnable
{
  final Audio273133 owner;
  final AudioItem item;

  Audio273133ShowTrackInfoTask(Audio273133 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.hideRefreshSpinner();
    this.owner.updateSeekBar();
    this.owner.trackInfoTitle = this.item.title;
    // Only title and description come from the item; the other fields are blanked so values from
    // an earlier track do not remain.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshList();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
