/*
 * Persists one registered index per request. It looks up the AudioCacheMap that AudioCacheService
 * holds under FILENAME and writes it through AudioCacheMap.save, which copies the map while
 * holding its lock. A name with no registered map and an IOException while writing both end in the
 * ERROR broadcast, but only the IOException is logged. The file name is echoed either way.
 */
package com.wellevex.judikacintakarenacinta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache index registered under FILENAME to that file in the app's files and reports
 * SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service enters the foreground as soon as it is created, on the audio_cache
        // notification channel, before any request is handled.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "ERROR";
        try {
            if (map != null) {
                map.save(this, fileName);
                result = "SAVED";
            }
        } catch (IOException e) {
            android.util.Log.w("AudioCacheSaver", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.wellevex.judikacintakarenacinta.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.wellevex.judikacintakarenacinta.extra.FILENAME", fileName));
    }
}
