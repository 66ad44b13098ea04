/*
 * Reads the title, artist, album and year tags of a remote file off the main thread with a
 * MediaMetadataRetriever and hands the result to the TrackInfoTask callback.
 */
package com.evviTro;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {
    public StreamTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected MediaItem doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URI is read, with an empty header map.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return MediaItem.empty();
        } finally {
            try {
                // release runs on every path; where it declares IOException, that is printed and
                // ignored.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
