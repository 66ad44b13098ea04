/*
 * Opens the asset's byte range in a MediaMetadataRetriever on a background thread and turns its
 * tags into a MediaItem through the readTags it inherits. When the retriever throws, it returns
 * the shared empty item instead.
 */
package com.evviTro;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the assets.
 */
public class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public LocalTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected MediaItem doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return MediaItem.empty();
        } finally {
            // This cleanup runs on success and on failure alike, and the descriptor is closed
            // after the retriever is released.
            try {
                retriever.release();
                descriptors[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
