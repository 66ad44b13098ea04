package com.evviTro;

// Shows the track info dialog without metadata
final class TrackInfoDialogFallback implements Runnable {

    private final AudioItem item;
    final AudioplayerActivity outer;


    TrackInfoDialogFallback(AudioplayerActivity audioplayer, AudioItem item) {
        outer=audioplayer;

        this.item = item;
    }


    @Override
    public void run() {

        // Same steps as TrackInfoDialogListener, except that artist, album and genre are always
        // empty.
        outer.removeDialog(3);
        outer.clearDampHorizontal();

        outer.resetDisabledMenuFlag();


        outer.infoTitle = item.title;

        // No metadata available
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";

        outer.infoComment = "";
        outer.infoPath = item.path;

        outer.resetPlayer();
        outer.showingTrackInfo = true;


        // Every info field is assigned before showing, so no earlier track's values remain.
        outer.showDialog(2);
    }
}
