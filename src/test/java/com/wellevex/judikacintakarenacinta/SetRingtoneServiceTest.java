/*
 * Tests the service that copies a bundled sound into the media store and makes it the default
 * sound for a ringtone, notification or alarm. Each test checks the new entry's flags and bytes
 * and the local broadcast that reports success or failure. A receiver registered before each test
 * records every broadcast action in arrival order. setAsSound drives the service directly and then
 * flushes the main looper so those broadcasts are delivered.
 */
package com.wellevex.judikacintakarenacinta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The i-th entry is the action broadcast by the i-th setAsSound call.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // A filter matches only when it lists every category the intent carries. Adding DEFAULT
        // also lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Sends the service the intent the screens send; its work runs here rather than on its worker thread. */
    private void setAsSound(String uri, String folder, int type) {
        Intent intent = new Intent(application, SetRingtoneService.class);
        intent.putExtra("com.wellevex.judikacintakarenacinta.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(AudioItem.TrackType.ASSET, uri, "Tone", "A tone"));
        intent.putExtra("com.wellevex.judikacintakarenacinta.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread. The main looper is then idled because
        // LocalBroadcastManager hands delivery to the main thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsTheDefaultSoundOfEachTypeToANewMediaEntry() throws Exception {
        // The types and flag columns are paired by index: types[i] must set flags[i].
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        List<Uri> entries = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            setAsSound(ASSET, FOLDER, types[i]);

            Uri entry = RingtoneManager.getActualDefaultRingtoneUri(application, types[i]);
            // Each type must get its own new entry, not one reused from an earlier type.
            assertFalse(entries.contains(entry));
            entries.add(entry);
            try (Cursor cursor = application.getContentResolver().query(entry, flags, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                for (int flag = 0; flag < flags.length; flag++) {
                    // Exactly one flag is set. For i = 1 (notification) the row reads 0, 1, 0.
                    assertEquals(flag == i ? 1 : 0, cursor.getInt(flag));
                }
            }
            try (InputStream copy = application.getContentResolver().openInputStream(entry);
                 InputStream asset = application.getAssets().open(FOLDER + "/" + ASSET)) {
                // The stored entry holds the asset's bytes, compared in full.
                assertArrayEquals(readAll(asset), readAll(copy));
            }
            // Each call broadcasts once, in call order, so the i-th action belongs to the i-th
            // type.
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, broadcasts.get(i));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns up to 8192 bytes per call and -1 at end of stream, which ends the loop.
        for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    @Test
    public void broadcastsErrorForAFileThatCannotBeRead() {
        // No asset of that name exists in the folder, so the copy cannot be read and the first
        // broadcast must be the error.
        setAsSound("missing.mp3", FOLDER, RingtoneManager.TYPE_RINGTONE);

        assertEquals(SetRingtoneService.ACTION_ERROR, broadcasts.get(0));
    }

    /**
     * The folder and asset names are joined with "/" to form the asset path.
     */
    private static final String ASSET = "tone1.wav";
    private static final String FOLDER = "Audio548777";
}
