package com.fenvivo.kompilasilaguregeska;

final class Audio273130TrackInfoListener
    implements TrackInfoListener
{
    Audio273130TrackInfoListener(Audio273130 _audio, AudioItem _item)
    {
        audio = _audio;
        item = _item;
    }//Audio273130TrackInfoListener

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        //  Got the track info.  Progress dialog not needed anymore.
        audio.removeDialog(3);


        audio.stopRefreshAnimation();

        //  Cache the track info
        audio.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog. The missing fields become empty strings instead
        // of null.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }//if
        // Every field is overwritten, so no value from an earlier track survives.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();

        //  Track info showing now
        audio.showingTrackInfo = true;
        // showingTrackInfo is set before the timer stops and the dialog opens.
        audio.updateSeekBar();

        //  Show track info for the user
        audio.showDialog(2);
    }//onTrackInfo

    Audio273130 audio;
    AudioItem item;
}//Audio273130TrackInfoListener
