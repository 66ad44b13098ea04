package com.evviTro;

/**
 * Told when the state of a cache record changes; uri is the record's key (its source URI).
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState newStatus);
}
