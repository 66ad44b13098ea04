package com.evviTro;

final class Audioplayer_1589232525_c21ed95304$17
	implements TrackInfoListener
{
	final Audioplayer_1589232525_c21ed95304 outer;
	final AudioItem item;
	
	Audioplayer_1589232525_c21ed95304$17(Audioplayer_1589232525_c21ed95304 outerClass,
										 AudioItem audioItem)
	{
		outer = outerClass;
		item = audioItem;
	}

	/**
	 * The loading dialog (3) is removed before the edit dialog (2) opens. The title always comes
	 * from the item.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo)
	{
		// 3: track info loading dialog
		outer.removeDialog(3);
		
		Audioplayer_1589232525_c21ed95304.access$4500(outer);
			
		outer.trackTitle = item.title;
		// With no track info the fields are set to "" rather than left with the previous track's
		// values.
		if (trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		// The comment is always cleared, because TrackMetadata supplies none here.
		outer.trackComment = "";
		outer.trackFileName = item.fileName;
		Audioplayer_1589232525_c21ed95304.access$4300(outer);
		// This flag is set before showDialog(2), so it is already true when the dialog is created.
		outer.editingTrackInfo = true;
		Audioplayer_1589232525_c21ed95304.access$4700(outer);
		
		// 2: track info edit dialog
		outer.showDialog(2);
	}
}
