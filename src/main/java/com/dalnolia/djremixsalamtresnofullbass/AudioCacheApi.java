package com.dalnolia.djremixsalamtresnofullbass;

/**
 * What AudioCacheService offers a bound client. Its listener hears each cache item's status
 * change.
 */
public interface AudioCacheApi {
    interface AudioCacheListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
