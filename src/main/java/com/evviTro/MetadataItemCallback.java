package com.evviTro;

// Receives the metadata fetch results for one audio item
final class MetadataItemCallback implements MetadataFetchTask.ItemCallback {

    private final AudioItem item;
    final AudioplayerActivity outer;


    MetadataItemCallback(AudioplayerActivity audioplayer, AudioItem item) {
        outer=audioplayer;

        this.item = item;
    }


    // Interface methods
    @Override
    public void onItemFetched(MediaItem metadata) {

        outer.onMetadataFetched(item, metadata);
    }

    @Override
    public void onItemError(String artist, int errorCode) {

        // Only codes -3 and -1 record the artist on the activity. Any other error code is ignored.
        switch (errorCode) {

            case -3:
            case -1:

                outer.errorArtist = artist;
        }
    }
}
