package com.evviTro;

/**
 * Told when the state of a cache record changes; fileName is the record's key (its source URI).
 */
public interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.CacheState newStatus);
}
