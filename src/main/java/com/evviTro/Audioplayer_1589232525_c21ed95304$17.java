package com.evviTro;

final class Audioplayer_1589232525_c21ed95304$17
	implements TrackInfoListener
{
	final Audio556031 outer;
	final AudioItem item;
	
	Audioplayer_1589232525_c21ed95304$17(Audio556031 outerClass,
										 AudioItem audioItem)
	{
		outer = outerClass;
		item = audioItem;
	}

	/**
	 * The loading dialog is removed before the edit dialog opens. The title always comes
	 * from the item.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo)
	{
		outer.removeDialog(Audio556031.DIALOG_GETTING_TRACK_INFO);
		
		outer.resetTrackInfo();
			
		outer.trackInfoTitle = item.title;
		// With no track info the fields are set to "" rather than left with the previous track's
		// values.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The comment is always cleared, because TrackMetadata supplies none here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		// This flag is set before showDialog, so it is already true when the dialog is created.
		outer.showingTrackInfo = true;
		outer.refreshTrackInfo();
		
		outer.showDialog(Audio556031.DIALOG_TRACK_INFO);
	}
}
