/*
 * Each request is handled on the IntentService worker thread. It loads the serialized index named
 * by FILENAME with AudioCacheMap.load, hands it to AudioCacheService.registerMap, and then
 * broadcasts a local action whose suffix is the outcome. A missing file is reported apart from any
 * other failure, and only those other failures are logged. Receivers get the file name and the
 * MERGE_AND_DELETE flag back unchanged, with the flag false when absent.
 */
package com.wellevex.judikacintakarenacinta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache index file FILENAME, registers it with AudioCacheService under that name and
 * reports LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.wellevex.judikacintakarenacinta.extra.FILENAME");
        // The result starts as LOADED and is overwritten only by the catch blocks.
        String result = "LOADED";
        try {
            // Registered before LOADED is sent, as the service takes the map from the registry.
            AudioCacheService.registerMap(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            android.util.Log.w("AudioCacheLoader", e);
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.wellevex.judikacintakarenacinta.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.wellevex.judikacintakarenacinta.extra.FILENAME", fileName)
                .putExtra("com.wellevex.judikacintakarenacinta.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.wellevex.judikacintakarenacinta.extra.MERGE_AND_DELETE", false)));
    }
}
