package com.evviTro;

/**
 * Told of a track's tags once they are read; null when none were found.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackMetadata trackInfo);
}
