package com.evviTro;

final class Audioplayer_1589232525_c21ed95304$18
	implements Runnable
{
	final Audio556031 outer;
	final AudioItem item;
	
	Audioplayer_1589232525_c21ed95304$18(Audio556031 outerClass,
										 AudioItem audioItem)
	{
		outer = outerClass;
		item = audioItem;
	}

	/**
	 * Opens the same edit dialog as onTrackInfo, with the artist, album, year and stream status set
	 * to "", and the title and description taken from the item.
	 */
	@Override
	public void run()
	{
		outer.removeDialog(Audio556031.DIALOG_GETTING_TRACK_INFO);
		
		outer.resetTrackInfo();
		// This runs before the fields are filled, whereas onTrackInfo runs it after setting
		// showingTrackInfo.
		outer.refreshTrackInfo();
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		
		outer.showDialog(Audio556031.DIALOG_TRACK_INFO);
	}
}
