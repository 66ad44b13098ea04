package com.evviTro;

/**
 * The tags of a track that the track info dialog shows.
 */
class TrackMetadata {
    String artist;
    String album;
    String year;
}
