package com.evviTro;

/**
 * The offline track cache as its clients see it; AudioCacheService implements it.
 */
public interface AudioCacheController {
}
