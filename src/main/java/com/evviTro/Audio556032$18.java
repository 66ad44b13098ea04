/*
 * Closes the get-track-info dialog and opens the track info dialog for the captured item without
 * any fetched metadata.
 */
package com.evviTro;

final class Audio556032$18 implements Runnable {

    final Audio556032 outer;
    final AudioItem item;

    Audio556032$18(Audio556032 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio556032.DIALOG_GET_TRACK_INFO);
        outer.resetTrackInfo();
        outer.refreshTrackInfo();
        outer.trackInfoTitle = item.title;
        // Only the title and description come from item; artist, album, year and shoutcast are
        // blanked.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoView();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio556032.DIALOG_SHOW_TRACK_INFO);
    }
}
