package com.fenvivo.kompilasilaguregeska;

final class Audio273130ShowTrackInfoTask
implements Runnable
{
	Audio273130ShowTrackInfoTask(Audio273130 _audio, AudioItem _item)
	{
		audio = _audio;
		item = _item;
	}//Audio273130ShowTrackInfoTask

	@Override
	public final void run()
	{
		//	Progress dialog not needed anymore
		audio.removeDialog(3);


        audio.stopRefreshAnimation();
        // Both progress indicators are stopped before the dialog opens.
        audio.updateSeekBar();

		//  Cache the track info
		audio.trackInfoTitle = item.title;
		// Fields are reset to empty strings so values from an earlier track are not shown. Only
		// title and description are kept.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();

		//  Track info showing now
		audio.showingTrackInfo = true;

		//  Put up a dialog box with our track info
		audio.showDialog(2);
	}//run
	
	Audio273130 audio;
	AudioItem item;
}//Audio273130ShowTrackInfoTask
