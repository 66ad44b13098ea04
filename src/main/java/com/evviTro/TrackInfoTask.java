package com.evviTro;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Gets a track's info in the background and hands it to the callback on the main thread; a
 * cancelled task hands nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, MediaItem> {
    public interface Callback {
        void onTrackInfoLoaded(MediaItem mediaItem);
    }

    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(MediaItem mediaItem) {
        callback.onTrackInfoLoaded(mediaItem);
    }

    /**
     * The title, artist, album and year tags of the retriever's file, a line each; the empty item
     * when it has none.
     */
    static MediaItem readTags(MediaMetadataRetriever retriever) {
        StringBuilder tags = new StringBuilder();
        for (int key : new int[]{MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR}) {
            String tag = retriever.extractMetadata(key);
            if (tag != null && tag.length() > 0) {
                tags.append(tags.length() > 0 ? System.getProperty("line.separator") : "").append(tag);
            }
        }
        return tags.length() > 0 ? new MediaItem(tags.toString()) : MediaItem.empty();
    }
}
