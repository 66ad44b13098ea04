package com.evviTro;

// Shows the track info dialog without metadata
final class TrackInfoDialogFallback implements Runnable {

    private final AudioItem item;
    final Audio556031 outer;


    TrackInfoDialogFallback(Audio556031 audioplayer, AudioItem item) {
        outer=audioplayer;

        this.item = item;
    }


    @Override
    public void run() {

        // Same steps as TrackInfoDialogListener, except that artist, album and year are always
        // empty.
        outer.removeDialog(Audio556031.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackInfo();

        outer.refreshTrackInfo();


        outer.trackInfoTitle = item.title;

        // No metadata available
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoView();
        outer.showingTrackInfo = true;


        // Every info field is assigned before showing, so no earlier track's values remain.
        outer.showDialog(Audio556031.DIALOG_TRACK_INFO);
    }
}
