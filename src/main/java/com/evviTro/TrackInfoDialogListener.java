package com.evviTro;

// Fills the track info fields from fetched metadata and shows the info dialog
final class TrackInfoDialogListener implements TrackInfoListener {

    private final AudioItem item;
    final Audio556031 outer;


    TrackInfoDialogListener(Audio556031 audioplayer, AudioItem item) {
        outer=audioplayer;

        this.item = item;
    }


    // Interface method.
    //
    // Uses empty values when no metadata is given.
    @Override
    public void onTrackInfo(TrackMetadata metadata) {

        // The getting-track-info dialog is removed before the fields are filled and the track
        // info dialog is shown.
        outer.removeDialog(Audio556031.DIALOG_GETTING_TRACK_INFO);
        outer.resetTrackInfo();

        outer.trackInfoTitle = item.title;

        if (metadata != null) {

            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }else {

            // No metadata available
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // The comment is always empty here, whether or not metadata was found.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoView();
        outer.showingTrackInfo = true;

        outer.refreshTrackInfo();

        // All info fields are set before this call, so the dialog shows complete values.
        outer.showDialog(Audio556031.DIALOG_TRACK_INFO);
    }
}
