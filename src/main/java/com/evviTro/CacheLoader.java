package com.evviTro;

/**
 * Loader of a screen's cache state; the screens keep a reference to it only while the cache
 * service is bound.
 */
public class CacheLoader {
}
