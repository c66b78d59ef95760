/*
 * Callbacks that change an item of the cache in use by its key; the nested listener is how a map
 * reports each status it sets, after the change is made.
 */
package com.BravoTix.TikTok;

/**
 * What a download or a client may change on an item of the cache in use.
 */
public interface AudioCacheListener {

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.Status newStatus);

    void setItemProgressStatus(String key, int progress, CacheItem.Status newStatus);

    /**
     * Told of every status set on an item, so the service can broadcast it and mark the cache as
     * changed.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status newStatus);
    }
}
