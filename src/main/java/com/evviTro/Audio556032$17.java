package com.evviTro;

final class Audio556032$17 implements TrackInfoListener {

    final Audio556032 this$0;
    final AudioItem val$a;

    Audio556032$17(Audio556032 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 opens. After the reset, null metadata leaves blank
        // fields rather than values from the previous track.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        // The title and description always come from val$a, never from the metadata.
        this$0.trackInfoTitle = val$a.title;
        if (metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.updateTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfo();
        this$0.showDialog(2);
    }
}
