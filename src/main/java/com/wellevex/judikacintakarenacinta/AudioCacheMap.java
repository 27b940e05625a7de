/*
 * Tracks the progress, status, file path and downloaded flag of each uri in an insertion-ordered
 * map bounded by capacity. Readers and setters lock on the map instance, while setStatus notifies
 * its StatusListener outside the lock. Lookups of missing keys return CacheItem.empty(), but every
 * setter creates the entry first. A whole index is serialized with save and restored with load,
 * which the loader, saver and updater services call from their worker threads.
 */
package com.wellevex.judikacintakarenacinta;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: CacheItems by source uri, oldest first. Past its capacity the oldest entry
 * is dropped and its downloaded file deleted. Its methods may be called from the workers' threads.
 */
public class AudioCacheMap {
    /**
     * With capacity 0 every insertion is evicted at once, so this shared instance stays empty.
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);
    // Set by AudioCacheService.onCreate: the folder that downloads go to.
    static File cacheDirectory;

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int capacity;
    /**
     * LinkedHashMap calls removeEldestEntry after inserting a new key. With capacity 2, a third
     * new key evicts the first one inserted, and updating an existing key does not move it.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) return false;
            CacheItem item = eldest.getValue();
            // Only downloaded entries with a non-empty path touch the disk; the listener hears
            // whether the delete worked, but the entry is dropped either way.
            if (item.downloaded && item.fileName.length() > 0) {
                boolean success = new File(item.fileName).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) listener.onDelete(eldest.getKey(), item.fileName, success);
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Reads a saved index from the app's files; a missing file throws FileNotFoundException. */
    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String fileName) throws IOException, ClassNotFoundException {
        // The capacity is the service default, not taken from the saved data, so if the file holds
        // more entries, putAll evicts the oldest ones and deletes their downloaded files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        }
        return map;
    }

    synchronized void save(Context context, String fileName) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            // A plain LinkedHashMap copy is written, so order is kept and the anonymous subclass
            // with its eviction hook is not serialized.
            out.writeObject(new LinkedHashMap<>(items));
        }
    }

    // The entry for key, created when missing.
    private CacheItem item(String key) {
        // Callers hold the map's lock; creating an entry counts as an insertion and may evict the
        // oldest one.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void updateItem(String key, int progress, CacheItem.CacheItemStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        CacheItem.CacheItemStatus oldStatus;
        synchronized (this) {
            CacheItem item = item(key);
            oldStatus = item.status;
            item.status = status;
        }
        // The listener is called after the lock is released, so a slow listener does not hold up
        // other threads using the map.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null && oldStatus != status) listener.onStatusChanged(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).fileName = path;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key is not added, so reading never evicts anything.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    public String getFilePath(String key) {
        return getItem(key).fileName;
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    public String getCachePath() {
        return cacheDirectory.getPath();
    }

    /** A file in the cache folder named after the uri's last segment, made unique by the uri's hash. */
    public String createFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // For a uri whose last segment is song.mp3, the path is the cache folder plus the hex of
        // key.hashCode(), an underscore and song.mp3; a uri with no path segment ends in audio
        // instead.
        return new File(cacheDirectory, Integer.toHexString(key.hashCode()) + "_" + (name != null ? name : "audio")).getPath();
    }
}
