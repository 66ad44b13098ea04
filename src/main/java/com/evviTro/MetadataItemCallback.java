package com.evviTro;

// Receives the metadata fetch results for one audio item
final class MetadataItemCallback implements LiveStreamInfoTask.ItemCallback {

    private final AudioItem item;
    final Audio556031 outer;


    MetadataItemCallback(Audio556031 audioplayer, AudioItem item) {
        outer=audioplayer;

        this.item = item;
    }


    // Interface methods
    @Override
    public void onItemLoaded(MediaItem metadata) {

        outer.loadTrackInfo(item, metadata);
    }

    @Override
    public void onItemError(String message, int errorCode) {

        // Only codes -3 and -1 record the message on the activity. Any other error code is ignored.
        switch (errorCode) {

            case -3:
            case -1:

                outer.lastHtml = message;
        }
    }
}
