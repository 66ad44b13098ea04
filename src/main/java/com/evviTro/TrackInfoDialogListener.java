package com.evviTro;

// Fills the track info fields from fetched metadata and shows the info dialog
final class TrackInfoDialogListener implements TrackInfoListener {

    private final AudioItem item;
    final AudioplayerActivity outer;


    TrackInfoDialogListener(AudioplayerActivity audioplayer, AudioItem item) {
        outer=audioplayer;

        this.item = item;
    }


    // Interface method.
    //
    // Uses empty values when no metadata is given.
    @Override
    public void onTrackInfo(TrackMetadata metadata) {

        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        outer.clearDampHorizontal();

        outer.infoTitle = item.title;

        if (metadata != null) {

            outer.infoArtist = metadata.artist;
            outer.infoAlbum = metadata.album;
            outer.infoGenre = metadata.genre;
        }else {

            // No metadata available
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }

        // The comment is always empty here, whether or not metadata was found.
        outer.infoComment = "";
        outer.infoPath = item.path;

        outer.resetPlayer();
        outer.showingTrackInfo = true;

        outer.resetDisabledMenuFlag();

        // All info fields are set before this call, so the dialog shows complete values.
        outer.showDialog(2);
    }
}
