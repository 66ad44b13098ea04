package com.evviTro;

final class Audio556032$17 implements TrackInfoListener {

    final Audio556032 outer;
    final AudioItem item;

    Audio556032$17(Audio556032 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // The get-track-info dialog is removed before the track info dialog opens. After the
        // reset, null metadata leaves blank fields rather than values from the previous track.
        outer.removeDialog(Audio556032.DIALOG_GET_TRACK_INFO);
        outer.resetTrackInfo();
        // The title and description always come from item, never from the metadata.
        outer.trackInfoTitle = item.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoView();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfo();
        outer.showDialog(Audio556032.DIALOG_SHOW_TRACK_INFO);
    }
}
