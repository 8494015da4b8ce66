package com.fenvivo.kompilasilaguregeska;

final class Audio273129ShowTrackInfoTask
implements Runnable
{
	Audio273129ShowTrackInfoTask(Audio273129 _audio, AudioItem _item)
	{
		audio = _audio;
		item = _item;
	}//Audio273129ShowTrackInfoTask

	@Override
	public final void run()
	{
		//	Progress dialog not needed anymore
		audio.removeDialog(3);


        audio.stopRefreshAnimation();
        // Both progress indicators are stopped before the dialog opens.
        audio.updateSeekBarState();

		//  Cache the track info
		audio.trackInfoTitle = item.title;
		// Fields are reset to empty strings so values from an earlier track are not shown. Only
		// title and description are kept.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshAdapter();

		//  Track info showing now
		audio.showingTrackInfo = true;

		//  Put up a dialog box with our track info
		audio.showDialog(2);
	}//run
	
	Audio273129 audio;
	AudioItem item;
}//Audio273129ShowTrackInfoTask
