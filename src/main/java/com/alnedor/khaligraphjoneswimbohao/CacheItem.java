/*
 * Holds one cache entry's mutable state. Only key is fixed at construction, and the cache code
 * sets the other package-private fields directly.
 */
package com.alnedor.khaligraphjoneswimbohao;

/**
 * One entry of an AudioCacheMap: the key (the audio URI), the path of its file, whether that file
 * is cached, its download status and progress.
 */
public class CacheItem {

    /**
     * A new item starts as READY and uncached, with progress 0.
     */
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    final String key;
    String path = "";
    boolean cached;
    Status status = Status.READY;
    int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item answered for a key that is not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
