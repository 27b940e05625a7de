/*
 * Declares only the StatusListener callback, which AudioCacheMap.setStatus calls when an item's
 * status actually changes.
 */
package com.wellevex.judikacintakarenacinta;

/**
 * The audio cache as AudioCacheService offers it; status changes of its items reach a StatusListener.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
