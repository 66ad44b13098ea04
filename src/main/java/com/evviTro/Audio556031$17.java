/*
 * Fills the outer Audio556031's track info fields for one item and opens its track info dialog.
 * Title and description always come from the item. Artist, album and year come from the metadata
 * when it is present and are emptied when it is null, and the Shoutcast field is cleared in both
 * cases.
 */
package com.evviTro;

final class Audio556031$17 implements TrackInfoListener
{
    final Audio556031 outer;
    final AudioItem item;

    Audio556031$17(Audio556031 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

	/**
	 * The getting-track-info dialog is removed first. The track info dialog is shown last, after
	 * every field is filled.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo)
	{
		outer.removeDialog(Audio556031.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;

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
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoView();
		outer.showingTrackInfo = true;
		outer.refreshTrackInfo();
		outer.showDialog(Audio556031.DIALOG_TRACK_INFO);
	}
}
