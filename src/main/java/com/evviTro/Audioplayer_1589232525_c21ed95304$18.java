package com.evviTro;

final class Audioplayer_1589232525_c21ed95304$18
	implements Runnable
{
	final Audioplayer_1589232525_c21ed95304 outer;
	final AudioItem item;
	
	Audioplayer_1589232525_c21ed95304$18(Audioplayer_1589232525_c21ed95304 outerClass,
										 AudioItem audioItem)
	{
		outer = outerClass;
		item = audioItem;
	}

	/**
	 * Opens the same edit dialog as onTrackInfo, with the artist, album, genre and comment set to
	 * "", and the title and file name taken from the item.
	 */
	@Override
	public void run()
	{
		// 3: track info loading dialog
		outer.removeDialog(3);
		
		Audioplayer_1589232525_c21ed95304.access$4500(outer);
		// This runs before the fields are filled, whereas onTrackInfo runs it after setting
		// editingTrackInfo.
		Audioplayer_1589232525_c21ed95304.access$4700(outer);
		
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackFileName = item.fileName;
		Audioplayer_1589232525_c21ed95304.access$4300(outer);
		outer.editingTrackInfo = true;
		
		// 2: track info edit dialog
		outer.showDialog(2);
	}
}
