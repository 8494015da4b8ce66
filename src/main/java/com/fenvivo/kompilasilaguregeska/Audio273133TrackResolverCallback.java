/*
 * Resolver callback for one AudioItem: a resolved TrackData goes to owner.showTrackInfo, and an
 * error stores its HTML only for some codes.
 */
package com.fenvivo.kompilasilaguregeska;

final class Audio273133TrackResolverCallback
  implements TrackResolver.TrackResolverCallback
{
  final Audio273133 owner;
  final AudioItem item;

  Audio273133TrackResolverCallback(Audio273133 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Codes -1 and -3 fall out of the switch and store the HTML; -2 and every other code return
    // without storing it.
    switch (code)
    {
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.lastBadHtml = html;
  }

  @Override
  public final void onResolved(TrackData trackData)
  {
    this.owner.showTrackInfo(this.item, trackData);
  }
}
