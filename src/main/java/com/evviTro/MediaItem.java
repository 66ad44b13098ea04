package com.evviTro;

/**
 * What a track info task found: a title, and for a live stream its server's figures.
 */
public class MediaItem {
    private static final MediaItem EMPTY = new MediaItem("");

    private final String title;

    /**
     * Non-zero while the stream is online.
     */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /**
     * Kilobits per second.
     */
    public int bitrate;

    public MediaItem(String title) {
        this.title = title != null ? title : "";
    }

    /**
     * The one "nothing found" item; callers compare with it by reference.
     */
    public static MediaItem empty() {
        return EMPTY;
    }

    /**
     * The track's tags or the stream's current song; never null.
     */
    public String getTitle() {
        return title;
    }
}
