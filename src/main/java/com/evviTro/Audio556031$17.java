package com.evviTro;

final class Audio556031$17 implements TrackInfoListener
{
    final Audio556031 this$0;
    final AudioItem val$item;

    Audio556031$17(Audio556031 paramAudio, AudioItem paramAudioItem)
    {
        this$0 = paramAudio;
        val$item = paramAudioItem;
    }

	/**
	 * Dialog 3 is removed first. Dialog 2 is shown last, after every field is filled.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo)
	{
		this$0.removeDialog(3);
        this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;

		// Without metadata, artist, album and year are cleared so values from a previous item
		// never show.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoView();
		this$0.showingTrackInfo = true;
		this$0.refreshTrackInfo();
		this$0.showDialog(2);
	}
}
