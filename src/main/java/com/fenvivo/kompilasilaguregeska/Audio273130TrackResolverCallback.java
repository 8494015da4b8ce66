/*
 * Connects a track resolver to the Audio273130 screen for one AudioItem. A successful resolve
 * passes that item and its resolved data to showTrackInfo. An error only records the response
 * body, and only for two response codes.
 */
package com.fenvivo.kompilasilaguregeska;

final class Audio273130TrackResolverCallback
implements TrackResolver.TrackResolverCallback
{
    Audio273130TrackResolverCallback(Audio273130 _audio, AudioItem _item)
    {
        audio = _audio;
        item = _item;
    }//Audio273130TrackResolverCallback

    @Override
    public final void onResolved(TrackData trackData)
    {
        audio.showTrackInfo(item, trackData);
    }//onResolved

    @Override
    public final void onError(String badHtml, int responseCode)
    {
        //  Remember the response body for these error codes
        switch (responseCode)
        {
            case -3:
            case -1:
                audio.lastBadHtml = badHtml;
                break;
            // Any other code leaves lastBadHtml holding its earlier value and changes nothing
            // else.
            default:
                break;
        }//switch
    }//onError

    Audio273130 audio;
    AudioItem item;
}//Audio273130TrackResolverCallback
