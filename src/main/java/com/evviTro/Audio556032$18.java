package com.evviTro;

final class Audio556032$18 implements Runnable {

    final Audio556032 this$0;
    final AudioItem val$a;

    Audio556032$18(Audio556032 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run() {
        // This matches Audio556032$17 with no metadata, but refreshTrackInfo runs here before the
        // fields are filled.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.refreshTrackInfo();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.updateTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
