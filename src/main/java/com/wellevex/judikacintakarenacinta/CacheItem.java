/*
 * A mutable, serializable record of one cached download: its status, whether it finished, its
 * local file and its progress.
 */
package com.wellevex.judikacintakarenacinta;

import java.io.Serializable;

/**
 * One entry of the audio cache index, kept by AudioCacheMap under its source uri and saved with it.
 */
public class CacheItem implements Serializable {
    /**
     * A fixed id lets a saved index deserialize after unrelated edits to this class.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheItemStatus status = CacheItemStatus.NONE;
    public boolean downloaded;
    // The local file, as a path inside the cache folder.
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        // Returns a fresh object on each call, unlike the shared empty() of the other classes,
        // since the caller changes its fields in place.
        return new CacheItem();
    }
}
