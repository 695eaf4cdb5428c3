package com.dalnolia.djremixsalamtresnofullbass;

/**
 * One track of an AudioCacheMap: its size, download status, whether its file is downloaded, and
 * that file's extension.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    int size;
    Status status = Status.READY;
    boolean downloaded;
    String extension = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
