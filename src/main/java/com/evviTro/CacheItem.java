package com.evviTro;

/**
 * One record of the audio cache: the cached file of a source URI and its state.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Name of the cached file inside the cache directory; empty until a download is requested.
     */
    public String fileName = "";

    /**
     * The cached file is complete.
     */
    public boolean cached;

    public CacheState state = CacheState.NONE;

    public int progress;

    /**
     * A record for no URI, returned instead of null.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
