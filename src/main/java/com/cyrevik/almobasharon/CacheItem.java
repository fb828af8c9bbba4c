package com.cyrevik.almobasharon;

/**
 * One cached audio file: where it is stored, whether it is downloaded, and its status and
 * download progress.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Each field is volatile on its own, so a read sees the latest write. The fields still change
     * one at a time, not together.
     */
    public volatile String path = "";
    public volatile boolean downloaded;
    public volatile Status status = Status.READY;
    public volatile int progress;

    /**
     * The item answered for a URI that has none.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
