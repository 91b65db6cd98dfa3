/*
 * Lists the calls that AudioLoader makes on the object it gets from AudioCacheService's binder:
 * hasFile and getFilePath to reuse a cached file, download to fetch one, and getItem to read an
 * item's status after an error broadcast.
 */
package com.alnedor.khaligraphjoneswimbohao;

import android.app.PendingIntent;

/**
 * What a caller bound to AudioCacheService can ask of the audio cache.
 */
public interface AudioCacheControl {

    /**
     * Told each time the status of a cached item changes.
     */
    interface StatusListener {
        /**
         * AudioCacheMap calls this only when a status really changes, and outside its lock.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * AudioLoader passes overwrite and autoplay as false with a null intent, and treats a false
     * return as the cache refusing.
     */
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    boolean hasFile(String key);

    boolean containsItem(String key);

    String getFilePath(String key);

    String getCacheKey(String path);

    CacheItem getItem(String key);

    void setItemFlag(String key, boolean flag);

    void setCurrentFilename(String filename);

    void mergeAndDelete(String filename);

    String getCacheDirectory();
}
