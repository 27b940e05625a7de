/*
 * Runs an Android service, both bound and started, that holds one current AudioCacheMap of audio
 * items keyed by source URI. It coordinates the helper services that download files, save and load
 * cache files, and take over downloads that belong to another cache file. Each helper is started
 * with an Intent and answers through local broadcasts. Four inner receivers turn those answers
 * into map status changes and re-broadcast them under this service's own action names. Helpers get
 * only a cache file name, so maps are shared through a static registry keyed by that name. A count
 * of running downloads keeps the service in the foreground; when the count reaches zero, a changed
 * map is saved and the notification is removed.
 */
package com.wellevex.judikacintakarenacinta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file the current map belongs to. It stays empty until setCurrentFile first
     * runs, and that first call merges into the existing map instead of replacing it.
     */
    private String currentFileName = "";

    /**
     * Name handed to the running saver, or empty. startSaver skips a second save of the same name,
     * and saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name handed to the running loader, or empty. While it is set, loadCache drops further
     * requests for the same name.
     */
    private String loadingFileName;
    /**
     * A name to load once the running save ends with SAVED, CANCELLED or ERROR. It is cleared when
     * loadCache starts that file.
     */
    private String pendingFileName = "";

    /**
     * Wall-clock milliseconds, all zero at start. lastUpdateTime moves on each status change and
     * each load or merge. savingTime marks when the running save started. lastSavedTime takes
     * savingTime only once that save is confirmed.
     */
    private long lastUpdateTime, lastSavedTime, savingTime;

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() { return 1024; }
    /**
     * Static, so it is shared across service instances and readable by code that has only a file
     * name. It is null until the first registerMap, and getMap returns null until then.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Set on every map this service makes current. A delete result becomes a DELETED broadcast on
     * success, or an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String path, boolean success) {
            if(success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Starts as an empty map with no status listener. onCreate attaches statusListener, and
     * switchCache or a merge may replace the map.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Status listener placed on the current map. Stamping lastUpdateTime is what makes hasChanged
     * true. It then rebroadcasts the status name and key, and finally forwards to externalListener
     * if one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(new Intent("com.wellevex.judikacintakarenacinta.AudioCache.broadcast.STATUS_CHANGE").addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.wellevex.judikacintakarenacinta.extra.STATUS", status.name()).putExtra("com.wellevex.judikacintakarenacinta.extra.FILE", key));
            if(externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    /**
     * Optional second receiver of status changes, called after the broadcast has been sent.
     */
    private AudioCacheApi.StatusListener externalListener;
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * URIs whose downloads were started here, or seen starting. Each removal that leaves the set
     * empty sets it back to null, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads sharing the single foreground notification. A started download adds one, and each
     * end broadcast for a pending URI takes one away, clamped at zero. Reaching zero saves a
     * changed cache and leaves the foreground.
     */
    private int foregroundCount;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Every call uses the same notification id, so repeated calls replace one notification while
     * the count tracks how many downloads share it.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry. A null or empty name is ignored altogether, so nothing is ever
     * registered under an empty name.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if(fileName != null && fileName.length() > 0) {
            if(audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if(audioCacheMaps != null) {
                if(map != null)
                    audioCacheMaps.put(fileName, map);
                else
                    audioCacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name. switchCache takes null as the cue to start a load.
     */
    public static AudioCacheMap getMap(String fileName) {
        if(fileName != null && fileName.length() > 0 && audioCacheMaps != null)
            return audioCacheMaps.get(fileName);
        return null;
    }

    /**
     * Sets a persistent flag in this service's private preferences, under a key built from the
     * file name. isNotFound reads the same key, and mergeAndDelete then skips that file from then
     * on.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so an isNotFound call right after already sees the flag.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map before starting the saver as a foreground service, because the saver
     * intent carries only the file name. A second save of the name being saved is skipped. A
     * different name starts a new save and replaces savingFileName, so replies from the earlier
     * save are then ignored.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if(fileName != null && fileName.length() > 0 && map != null) {
            if(!fileName.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerMap(fileName, map);
                saverIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.FILENAME", fileName);
                savingFileName = fileName;
                // Stamped before the saver starts. Example: the save starts at 1000 and a status
                // change lands at 1500. SAVED then sets lastSavedTime to 1000, and since 1500 >
                // 1000 the cache still counts as changed.
                savingTime = System.currentTimeMillis();
                android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * With no registered map, a fresh empty map becomes current at once (when merging is asked for,
     * the current map stays current instead) and the file is loaded in the background. The loaded
     * items arrive later through the LOADED broadcast, which merges the current map into them.
     */
    private void switchCache(String fileName, boolean mergeCurrent) {
        // Looks up whether this name already has a map, for example a placeholder registered by an
        // earlier switch whose load has not finished.
        AudioCacheMap map = getMap(fileName);
        if(map == null) {
            // Without merging, the old map is simply dropped as current, staying wherever it was
            // registered, and a new empty map takes its place.
            if(!mergeCurrent) currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentMap.statusListener = statusListener;
            // Registering the placeholder means a second switch to this name before the load ends
            // finds it and keeps it, rather than replacing it again.
            registerMap(fileName, currentMap);
            loadCache(fileName);
        } else {
            // A map found in the registry gets this service's listeners, so its changes are
            // broadcast and mark the cache as changed.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // Merges only when the registered map is a different object. When the placeholder
            // itself is found, map == currentMap and nothing is merged.
            if(mergeCurrent && currentMap != null && map != currentMap)
                map.mergeFrom(currentMap);
            currentMap = map;
        }
        // Set on both paths, so the name changes even while the load is still running.
        currentFileName = fileName;
    }

    /**
     * Returns false for a null or empty name, and for a name never flagged.
     */
    private static boolean isNotFound(Context context, String fileName) {
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(sharedPrefs != null)
                return sharedPrefs.getBoolean("notfound_" + fileName, false);
        }
        return false;
    }

    /**
     * Saves under currentFileName. While that name is empty, startSaver does nothing.
     */
    private void saveIfChanged() {
        if(hasChanged())
            startSaver(currentFileName, currentMap);
    }

    /**
     * Sent instead of a download when the item is already cached and its file exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent().setAction("com.wellevex.judikacintakarenacinta.AudioCache.broadcast.ALREADY_IN_CACHE")
                                       .addCategory(Intent.CATEGORY_DEFAULT)
                                       .putExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI", fromUri)
                                       .putExtra("com.wellevex.judikacintakarenacinta.extra.TO_PATH", toPath));
    }

    /**
     * Used by setCurrentFile to save the outgoing map whether or not it changed, just before it
     * stops being current.
     */
    private void saveCurrent() {
        registerMap(currentFileName, currentMap);
        saveCache(currentFileName);
    }

    /**
     * The cache counts as changed when a status change or load has happened after the last
     * confirmed save started. lastSavedTime is only set, to the time that save started, when the
     * saver reports SAVED for the file being saved.
     */
    private boolean hasChanged() {
        // On a fresh service both stamps are zero, and 0 > 0 is false, so a cache with no status
        // change since start is never saved by saveIfChanged.
        return lastUpdateTime > lastSavedTime;
    }

    /**
     * Built once on the channel that onCreate creates, then reused. Text and progress set by one
     * update therefore carry over into every later notification built from it.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                          .setContentTitle(getString(R.string.status_downloading))
                                          .setCategory("service")
                                          .setSmallIcon(android.R.drawable.stat_sys_download)
                                          .setTicker("")
                                          .setOnlyAlertOnce(true)
                                          .setOngoing(true)
                                          .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a URI that is already present leaves the set unchanged, so the DOWNLOADING handler
     * may add it again harmlessly.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Always saves the current map, under whichever name is given. The SAVE_CACHE action reaches
     * the saver through here.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentMap);
    }

    /**
     * Starts the loader with only the file name, unless that name is already loading.
     * loadingFileName is cleared by a LOADED for the current file, a matching CANCELLED,
     * FILE_NOT_FOUND or ERROR, or by onCreate and onDestroy; until then repeat requests are
     * dropped.
     */
    final void loadCache(String fileName) {
        if(fileName != null && fileName.length() > 0) {
            if(!fileName.equals(loadingFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(loaderIntent);
                // The requested load has now started, so it no longer waits on a save.
                if(fileName.equals(pendingFileName)) pendingFileName = "";
            }
        }
    }

    /**
     * These setters write only to the current map and do nothing once onDestroy has set it to
     * null.
     */
    public final void setItemProgress(String key, int progress) {
        if (currentMap != null) currentMap.setProgress(key, progress);
    }

    public final void updateItem(String key, int progress, CacheItem.CacheItemStatus newStatus) {
        if (currentMap != null) currentMap.updateItem(key, progress, newStatus);
    }

    public final void setItemStatus(String key, CacheItem.CacheItemStatus newStatus) {
        if (currentMap != null) currentMap.setStatus(key, newStatus);
    }

    /**
     * Re-broadcast of a finished download, sent from the downloader receiver and from the updater
     * receiver.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent().setAction("com.wellevex.judikacintakarenacinta.AudioCache.broadcast.DOWNLOADED")
                                       .addCategory(Intent.CATEGORY_DEFAULT)
                                       .putExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI", fromUri)
                                       .putExtra("com.wellevex.judikacintakarenacinta.extra.TO_PATH", toPath));
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (currentMap != null) currentMap.setDownloaded(key, downloaded);
    }

    /**
     * Returns true when the URI is already pending, is cached with its file on disk, or a download
     * was started. It returns false for a null or empty URI, a null map, or when offline and no
     * cached file was used.
     */
    public final boolean downloadFile(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // Checked first, so a repeat request while a download runs returns true without starting
        // another download or taking another foreground unit.
        if(isPending(fromUri)) return true;

        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            // When overwrite is asked for, this shortcut is skipped. A cached entry whose file is
            // gone from disk also falls through to a fresh download.
            if(!overwrite && currentMap.isCached(fromUri)) {
                String toPath = currentMap.getFilePath(fromUri);
                if (new File(toPath).exists()) {
                    currentMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            if (NetworkState.isOnline()) {
                // The item is marked QUEUED before its path is made and the downloader is started.
                currentMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                // Creates the cache directory if needed, before a file path inside it is assigned.
                new File(currentMap.getCachePath()).mkdirs();
                // A new path is made and stored for every download, replacing any path the item
                // had before.
                String toPath = currentMap.createFilePath(fromUri);
                currentMap.setFilePath(fromUri, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                // The cache file name travels with the download. Its end broadcasts can then be
                // matched to this map, or handed to the updater if the current file has changed in
                // the meantime.
                downloadIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI", fromUri)
                        .putExtra("com.wellevex.judikacintakarenacinta.extra.TO_PATH", currentMap.getFilePath(fromUri))
                        .putExtra("com.wellevex.judikacintakarenacinta.extra.ACCEPT_HEADER", "audio/*")
                        .putExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY", autoplay)
                        .putExtra("com.wellevex.judikacintakarenacinta.extra.AUDIO_CACHE_FILENAME", currentFileName)
                        .putExtra("com.wellevex.judikacintakarenacinta.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) downloadIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader always receives false here. The caller's overwrite flag only
                // decides whether the cached-file shortcut above is skipped.
                downloadIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.OVERWRITE", false);
                // The rejected types go to the downloader as a list that holds only text/html.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.wellevex.judikacintakarenacinta.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Only a call that starts a download takes one foreground unit, so the service is
                // in the foreground before the download service is started. The unit is only given
                // back through the end broadcasts handled in the receivers.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                // Recorded as pending so isPending blocks duplicate requests, and so the matching
                // end broadcast gives back this download's foreground unit.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string once onDestroy has set the map to null.
     */
    public final String getCachePath() {
        if(currentMap != null)
            return currentMap.getCachePath();
        else
            return "";
    }

    /**
     * Used both for map-driven deletes, through deleteListener, and for deleteCachedFile.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent().setAction("com.wellevex.judikacintakarenacinta.AudioCache.broadcast.DELETED")
                               .addCategory(Intent.CATEGORY_DEFAULT)
                               .putExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI", fromUri)
                               .putExtra("com.wellevex.judikacintakarenacinta.extra.TO_PATH", toPath));
    }

    /**
     * Generic ERROR with an empty FILE extra and no message. It is used when a helper gave no
     * message, and for saver and loader failures.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent().setAction("com.wellevex.judikacintakarenacinta.AudioCache.broadcast.ERROR")
                                       .addCategory(Intent.CATEGORY_DEFAULT)
                                       .putExtra("com.wellevex.judikacintakarenacinta.extra.FILE", ""));

    }

    /**
     * Asks the loader to read another cache file in merge mode. The LOADED handler then merges the
     * current map into that file's map, makes it current, and deletes the file. Files flagged not
     * found, and the current file itself, are skipped. fileName must not be null.
     */
    public final void mergeAndDelete(String fileName) {
        if(fileName.length() > 0 && !isNotFound(this, fileName)) {
            if(!fileName.equals(currentFileName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.FILENAME", fileName).putExtra("com.wellevex.judikacintakarenacinta.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Switching from one named file to another saves the outgoing map first, then replaces it. The
     * first switch, while currentFileName is still empty, merges instead, so items gathered before
     * any file was chosen are kept. An empty name is ignored, and null must not be passed.
     */
    public final void setCurrentFile(String fileName) {
        if(fileName.length() > 0) {
            if(currentMap != null) {
                // The same name returns early, so there is no save and no reload.
                if(fileName.equals(currentFileName)) return;
                if(currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                } else {
                    saveCurrent();
                }
            }
            // Also reached when currentMap is null after onDestroy, which switches without saving.
            switchCache(fileName, false);
        }
    }

    /**
     * Carries the URI or file in FILE and a readable message in ERROR_MESSAGE, under the same
     * action as broadcastError.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        broadcastManager.sendBroadcast(new Intent().setAction("com.wellevex.judikacintakarenacinta.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.wellevex.judikacintakarenacinta.extra.ERROR_MESSAGE", errorMessage)
                .putExtra("com.wellevex.judikacintakarenacinta.extra.FILE", fromUri));
    }

    /**
     * Returns false for a null URI and whenever the set is null, that is empty.
     */
    final boolean isPending(String fromUri) {
        return  (pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri));
    }

    public final boolean download(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The map status is left alone here and
     * changes only if a CANCELLED broadcast comes back, which also gives back the foreground unit.
     */
    public final void cancelDownload(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheItemStatus status = currentMap.getStatus(fromUri);
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.wellevex.judikacintakarenacinta.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI", fromUri).putExtra("com.wellevex.judikacintakarenacinta.extra.TIMESTAMP", System.currentTimeMillis()).putExtra("com.wellevex.judikacintakarenacinta.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the device is online and the item is cached, even when the path is
     * empty or the delete is still running. The outcome arrives later through the callback, as
     * DELETED or an ERROR message. It returns false when offline.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if(currentMap != null && fromUri != null && fromUri.length() > 0 && NetworkState.isOnline()) {
            if (currentMap.isCached(fromUri)) {
                final String path = currentMap.getFilePath(fromUri);
                if(path != null && path.length() > 0) {
                    // A file already missing from disk only resets the item, and no DELETED
                    // broadcast is sent.
                    if(new File(path).exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                if(success) {
                                    // On success the item stays in the map, marked not downloaded
                                    // and READY.
                                    currentMap.setDownloaded(fromUri, false);
                                    currentMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        deleteTask.execute(path);
                    } else {
                        currentMap.setDownloaded(fromUri, false);
                        currentMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * This and the getters below fall back to an empty item, false or an empty string once the map
     * is null.
     */
    public final CacheItem getItem(String fromUri) {
        if(currentMap != null)
            return currentMap.getItem(fromUri);
        else
            return CacheItem.empty();
    }

    public final boolean containsItem(String fromUri) {
        if(currentMap != null)
            return currentMap.containsItem(fromUri);
        else
            return false;
    }

    public final boolean isCached(String fromUri)
    {
        if(currentMap != null)
            return currentMap.isCached(fromUri);
        else
            return false;
    }

    public final String getFilePath(String fromUri)
    {
        if(currentMap != null)
            return currentMap.getFilePath(fromUri);
        else
            return "";
    }

    public final String getFileName(String fromUri)
    {
        if(currentMap != null)
            return currentMap.getFileName(fromUri);
        else
            return "";
    }

    /**
     * Sent after a normal load of the current file, and after a successful merge.
     */
    final void broadcastLoaded(String fileName) {
        broadcastManager.sendBroadcast(new Intent().setAction("com.wellevex.judikacintakarenacinta.AudioCache.broadcast.LOADED")
                                       .addCategory(Intent.CATEGORY_DEFAULT)
                                       .putExtra("com.wellevex.judikacintakarenacinta.extra.FILENAME", fileName));
    }

    /**
     * Shared by a cancelled save and a cancelled load, both keyed by file name.
     */
    final void broadcastCancelled(String fileName) {
        broadcastManager.sendBroadcast(new Intent().setAction("com.wellevex.judikacintakarenacinta.AudioCache.broadcast.CANCELLED")
                                       .addCategory(Intent.CATEGORY_DEFAULT)
                                       .putExtra("com.wellevex.judikacintakarenacinta.extra.FILENAME", fileName));
    }

    public AudioCacheService() {}

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, which is not overridden, when a client binds
        // again after all had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // NetworkState and AudioCacheMap are set up through static fields here, so downloads and
        // path creation rely on this service having been created first.
        NetworkState.context = getApplicationContext();
        AudioCacheMap.cacheDirectory = new File(getCacheDir(), "audio");
        notificationManager  = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channel ids exist only from API 26. The id matches the one used by
        // getNotificationBuilder, and low importance keeps progress updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Field initializers run before onCreate, so currentMap is normally the map made there.
        // The check also covers null and the shared emptyMap.
        if (currentMap == null || currentMap == AudioCacheMap.emptyMap) {
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        currentMap.statusListener = statusListener;

        // Each receiver is registered at most once per instance. The null checks pair with
        // onDestroy, which unregisters the receivers and sets them back to null.
        if(downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.wellevex.judikacintakarenacinta.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.wellevex.judikacintakarenacinta.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.wellevex.judikacintakarenacinta.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.wellevex.judikacintakarenacinta.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.wellevex.judikacintakarenacinta.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
        }
        if(saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.wellevex.judikacintakarenacinta.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.wellevex.judikacintakarenacinta.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.wellevex.judikacintakarenacinta.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts clean, so no earlier save name blocks the first save.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.wellevex.judikacintakarenacinta.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.wellevex.judikacintakarenacinta.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.wellevex.judikacintakarenacinta.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.wellevex.judikacintakarenacinta.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.wellevex.judikacintakarenacinta.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.wellevex.judikacintakarenacinta.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.wellevex.judikacintakarenacinta.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered before the final save, so that save's reply is not handled here.
     * The listeners are then detached, so a map still held in the static registry no longer calls
     * into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentMap is set to null, since it saves the current map.
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    /**
     * Each action is handled right away on the calling thread. START and SET_ITEM do nothing
     * beyond making sure the service runs. START_NOT_STICKY tells Android not to recreate the
     * service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if(action.equals("com.wellevex.judikacintakarenacinta.AudioCache.action.START")) {
        } else if(action.equals("com.wellevex.judikacintakarenacinta.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.FILENAME");
            // An empty name falls back to currentFileName. If both are empty, startSaver ignores
            // the request.
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.wellevex.judikacintakarenacinta.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves even an unchanged
            // cache.
            if(!onlyIfChanged || hasChanged())
                saveCache(fileName);
        } else if(action.equals("com.wellevex.judikacintakarenacinta.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;
            // The same fallback applies. A name already loading is dropped by loadCache.
            loadCache(fileName);
        } else if (action.equals("com.wellevex.judikacintakarenacinta.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.wellevex.judikacintakarenacinta.AudioCache.action.DOWNLOAD")) {
            // The result is ignored, so an offline or empty request simply does nothing.
            downloadFile(intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI"), intent.getBooleanExtra("com.wellevex.judikacintakarenacinta.extra.OVERWRITE", false), intent.getBooleanExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY", false), intent.getParcelableExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.wellevex.judikacintakarenacinta.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Turns downloader broadcasts into map state. A broadcast is handled when its cache file name
     * matches currentFileName, or when the current map already holds the URI; either test alone is
     * enough.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver() {}

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.AUDIO_CACHE_FILENAME");
            // Stays false when the broadcast carries no cache file name, leaving only the map
            // lookup to decide.
            boolean fileIsCurrent = fileName != null && fileName.equals(currentFileName);

            if("com.wellevex.judikacintakarenacinta.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI");
                // The URI is added to pending without taking a foreground unit. Its end broadcast
                // still takes one away, and the clamp at zero keeps the count from going negative.
                if(fromUri != null && fromUri.length() > 0 && (fileIsCurrent || currentMap.containsItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastManager.sendBroadcast(new Intent().setAction("com.wellevex.judikacintakarenacinta.AudioCache.broadcast.DOWNLOADING")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI", fromUri)
                            .putExtra("com.wellevex.judikacintakarenacinta.extra.TO_PATH", toPath));
                }
            }

            if("com.wellevex.judikacintakarenacinta.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fileIsCurrent || currentMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.TO_PATH");
                        // The downloaded flag is set before the status changes to DOWNLOADED.
                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        if(intent.getBooleanExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    // A PendingIntent that was cancelled is ignored, and the
                                    // download still counts as done.
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        // Computed before the removal below, since removing the URI would make
                        // isPending false.
                        boolean isPending = fileIsCurrent || isPending(fromUri);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Example: two downloads started gives a count of 2. The first DOWNLOADED
                        // leaves 1 and keeps the notification. The second brings it to 0, saves if
                        // changed and stops the foreground, removing the notification.
                        if(isPending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the URI was also found in the current map. A download for
                    // another file whose URI appears here updates both maps.
                    if(!fileIsCurrent) {
                        // the download belongs to another cache file; let the updater record it there
                        String toPath = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.wellevex.judikacintakarenacinta.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies all of the downloader's extras, including autoplay, into the
                            // updater intent. The explicit extras added next replace any copied
                            // ones with the same names.
                            if(intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.wellevex.judikacintakarenacinta.extra.AUDIO_CACHE_FILENAME", fileName).putExtra("com.wellevex.judikacintakarenacinta.extra.KEY", fromUri).putExtra("com.wellevex.judikacintakarenacinta.extra.PATH", toPath);
                            // Started as a foreground service, the same way as the saver.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            // Only the notification is updated here. Map status and lastUpdateTime are left alone,
            // so progress alone never marks the cache changed.
            if("com.wellevex.judikacintakarenacinta.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (fileIsCurrent || currentMap.containsItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.wellevex.judikacintakarenacinta.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.wellevex.judikacintakarenacinta.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.TO_PATH");
                    String fileTitle = "";
                    if(toPath != null) {
                        fileTitle = toPath;
                        // The title is the file name part of the path. For /x/audio/a.mp3 the last
                        // slash is at index 7, so the title is a.mp3. A path with only backslashes
                        // splits on the last backslash, and a path with neither is shown whole.
                        int fileNameStart = fileTitle.lastIndexOf('/');
                        if(fileNameStart < 0) fileNameStart = fileTitle.lastIndexOf('\\');
                        if(fileNameStart >= 0) {
                            fileTitle = fileTitle.substring(fileNameStart + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                                                        .setContentText(fileTitle)
                                                        .setProgress((int)totalBytes, (int)progressBytes, false)
                                                        .build();

                    // Posted under the foreground notification's id, so the same notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // Gives back the foreground unit the same way as DOWNLOADED, but sends no DOWNLOADED
            // broadcast and starts no autoplay.
            if("com.wellevex.judikacintakarenacinta.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fileIsCurrent || currentMap.containsItem(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                        if(fileIsCurrent || isPending(fromUri)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if("com.wellevex.judikacintakarenacinta.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(fileIsCurrent || currentMap.containsItem(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.ERROR_MESSAGE");
                        // The downloader's message is used when present; otherwise the generic
                        // error is sent.
                        if(errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if(fileIsCurrent || isPending(fromUri)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles replies from the updater that took over downloads for another cache file. Only URIs
     * still pending here give back a foreground unit. SAVED re-broadcasts DOWNLOADED either way,
     * while CANCELLED or ERROR for a URI that is not pending are ignored.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver() {}

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if("com.wellevex.judikacintakarenacinta.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.PATH");
                    // Autoplay comes from the extras copied from the downloader broadcast into the
                    // updater intent.
                    if(intent.getBooleanExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.wellevex.judikacintakarenacinta.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    // A pending URI still holds a foreground unit, so it is released here along
                    // with the re-broadcast.
                    if(isPending(fromUri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
                return;
            }
            if("com.wellevex.judikacintakarenacinta.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.KEY");
                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if("com.wellevex.judikacintakarenacinta.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.KEY");
                if(fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }

    /**
     * Replies are matched against savingFileName, so replies from a save that was replaced are
     * dropped. Each matching end clears savingFileName, which allows the next save of that name,
     * and then starts any load that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver() {}

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if("com.wellevex.judikacintakarenacinta.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    lastSavedTime = savingTime;

                    broadcastManager.sendBroadcast(new Intent().setAction("com.wellevex.judikacintakarenacinta.AudioCache.broadcast.SAVED")
                                                             .addCategory(Intent.CATEGORY_DEFAULT)
                                                             .putExtra("com.wellevex.judikacintakarenacinta.extra.FILENAME", fileName));

                    // Cleared only after lastSavedTime moved, so startSaver accepts the same name
                    // again from here on.
                    savingFileName = "";

                    // A load that was waiting on this save starts now. loadCache itself clears
                    // pendingFileName when the name matches, and it is cleared here in any case.
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if("com.wellevex.judikacintakarenacinta.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
            if("com.wellevex.judikacintakarenacinta.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    // Save failures use the generic ERROR broadcast, which does not carry the file
                    // name.
                    broadcastError();
                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each is null until onCreate registers it, and again after onDestroy; the null checks in both
     * rely on that.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles loader replies in two modes. A normal load completes a switch to the current file. A
     * merge-mode load, started by mergeAndDelete, merges the current map into another file's map
     * and then deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver() {}

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if("com.wellevex.judikacintakarenacinta.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.FILENAME");
                if(fileName != null && fileName.length() > 0) {
                    if(intent.getBooleanExtra("com.wellevex.judikacintakarenacinta.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if(fileName != null && fileName.length() > 0) {
                            // A merge of the current file is skipped, so merged stays false and
                            // nothing is broadcast.
                            if(!fileName.equals(currentFileName)) {
                                AudioCacheMap map = AudioCacheService.getMap(fileName);
                                // Without a map registered under that name, nothing is merged and
                                // no LOADED is sent.
                                if (map != null) {
                                    if (map != null) {
                                        map.deleteListener = deleteListener;
                                        map.statusListener = statusListener;
                                        if (map != currentMap && currentMap != null) {
                                            // The current map's items are merged into the loaded
                                            // map. That map then replaces the current one and is
                                            // registered under the current file name, so the other
                                            // file's items now belong to the current file.
                                            map.mergeFrom(currentMap);
                                        }
                                        currentMap = map;
                                        AudioCacheService.registerMap(currentFileName, currentMap);
                                    }

                                    // the merged cache file is no longer needed
                                    final File file = getFileStreamPath(fileName);
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The delete result is ignored.
                                    if(file.exists()) {
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onResult(boolean success) {}
                                        });
                                        deleteTask.execute(file.getAbsolutePath());
                                    }

                                    // Flagged so later mergeAndDelete calls for this name skip the
                                    // loader, and the registry entry for the old name is dropped.
                                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                    if(fileName != null && fileName.length() > 0 && audioCacheMaps != null) audioCacheMaps.remove(fileName);
                                    merged = true;
                                }
                            }
                        }
                        if(merged) {
                            // Stamped so hasChanged is true and the merged map is saved later.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A LOADED for a file that is no longer current is ignored.
                        if(fileName.equals(currentFileName)) {
                            // With merge on, the current map, which may be the placeholder, is
                            // merged into the loaded one, so statuses set during the load are
                            // kept.
                            switchCache(fileName, true);
                            if(fileName.equals(pendingFileName)) pendingFileName = "";
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Cleared only after the switch, so a new loadCache for this name is
                            // accepted from here on.
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }
            if("com.wellevex.judikacintakarenacinta.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.FILENAME");
                // Cancels are matched against loadingFileName, so replies for loads that were
                // replaced are dropped.
                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }
            if("com.wellevex.judikacintakarenacinta.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.FILENAME");
                // In merge mode the name is flagged, and mergeAndDelete skips it from then on.
                // Otherwise a missing file that matches the running load sends the generic ERROR
                // and frees loadingFileName.
                if(intent.getBooleanExtra("com.wellevex.judikacintakarenacinta.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if(fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
            if("com.wellevex.judikacintakarenacinta.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.FILENAME");
                // Merge-mode errors are dropped silently and the file is not flagged, so a later
                // mergeAndDelete asks the loader again.
                if(!intent.getBooleanExtra("com.wellevex.judikacintakarenacinta.extra.MERGE_AND_DELETE", false)) {
                    if(fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }
        }
    }
}
