/*
 * Handles one finished download per request on the IntentService worker thread. It prefers the
 * index already registered with AudioCacheService, then the saved file, and starts a fresh map
 * with the default capacity when neither exists, so even a cache that has no saved file yet gets
 * the entry. After the path, downloaded flag and status are set, the whole index is saved back
 * under the same name.
 */
package com.wellevex.judikacintakarenacinta;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Records a download that finished for a cache file other than the current one: KEY becomes
 * DOWNLOADED at PATH in the cache AUDIO_CACHE_FILENAME (its registered map, else its file), which is
 * saved. Reports SAVED, echoing KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.wellevex.judikacintakarenacinta.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // The report starts as SAVED carrying only KEY. On failure only its action changes to
        // ERROR, so error receivers still get the key but no path or autoplay extras.
        Intent report = new Intent("com.wellevex.judikacintakarenacinta.AudioCacheUpdater.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null)
                map = getFileStreamPath(fileName).exists() ? AudioCacheMap.load(this, fileName) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            // The path and downloaded flag are set before the status, so a StatusListener that
            // sees DOWNLOADED finds the file path already recorded.
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.save(this, fileName);
            report.putExtra(EXTRA + "PATH", path)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (Exception e) {
            android.util.Log.w("AudioCacheUpdater", e);
            report.setAction("com.wellevex.judikacintakarenacinta.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
