/*
 * Fallback that opens the track info dialog for one item without fetched metadata. The title and
 * description come from the item, and artist, album, year and Shoutcast are emptied before the
 * view update and dialog.
 */
package com.evviTro;

final class Audio556031$18 implements Runnable
{
    final Audio556031 outer;
    final AudioItem item;

    Audio556031$18(Audio556031 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

	@Override
	public final void run()
	{
		outer.removeDialog(Audio556031.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackInfo();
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
