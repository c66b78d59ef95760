/*
 * A mutable record of one cached file's state, whose package-private fields AudioCacheMap reads
 * and sets under its lock.
 */
package com.BravoTix.TikTok;

/**
 * One cached audio file. The key is the address it is fetched from; the path is where it is, or
 * will be, stored.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String key;
    final String name;
    String path = "";
    /**
     * A new item starts READY with progress 0, not downloaded, and with the empty path.
     */
    Status status = Status.READY;
    int progress;
    boolean downloaded;

    CacheItem(String key, String name) {
        this.key = key;
        this.name = name;
    }

    /**
     * Items are copied between maps, so a change to one map's item never shows in another map
     * that still stands registered under its own file name.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(key, name);
        item.path = path;
        item.status = status;
        item.progress = progress;
        item.downloaded = downloaded;
        return item;
    }

    /**
     * The neutral item returned when there is no map to ask.
     */
    public static CacheItem empty() {
        // A new object on every call, so a caller that changes it affects nothing shared.
        return new CacheItem("", "");
    }
}
