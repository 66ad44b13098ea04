/*
 * Passes the result of a live stream lookup for one captured item to the outer screen.
 */
package com.evviTro;

final class Audio556032$16 implements LiveStreamInfoTask.ItemCallback {
    final Audio556032 outer;
    final AudioItem item;

    Audio556032$16(Audio556032 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onItemLoaded(MediaItem mediaItem) {
        outer.showTrackInfo(item, mediaItem);
    }

    @Override
    public final void onItemError(String response, int errorCode) {
        // Only codes -3 and -1 keep the response text; other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = response;
                break;
        }
    }
}
