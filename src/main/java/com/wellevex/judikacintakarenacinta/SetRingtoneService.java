/*
 * Runs each request on the IntentService worker thread, one at a time: the intent names the track,
 * its asset folder and the sound type, which picks both the shared folder and the label used in
 * messages. The audio is streamed into a file that the media store registers with the flags of
 * that type, and the resulting content uri becomes the system default. Success and every failure
 * end in report(), which broadcasts inside the app and posts a toast to the main thread through
 * the handler made in onCreate.
 */
package com.wellevex.judikacintakarenacinta;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist track as the default ringtone, notification sound or alarm sound: copies the
 * asset (or downloads the remote file) to external storage, adds it to the media store flagged
 * for that type, makes it the default, then broadcasts RINGTONE_SET or ERROR and shows a toast.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.wellevex.judikacintakarenacinta.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.wellevex.judikacintakarenacinta.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.wellevex.judikacintakarenacinta.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.wellevex.judikacintakarenacinta.SetRingtoneService.ERROR";

    /** Made on the main thread in onCreate, for the toasts. */
    private Handler handler;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // new Handler() binds to the looper of the thread running onCreate, the main thread, so
        // report() can post toasts there from the worker thread that runs onHandleIntent.
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means TYPE_RINGTONE, and any value other than TYPE_ALARM or
        // TYPE_NOTIFICATION is handled as a ringtone by both choices below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String label = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        try {
            // The file name is the uri's last path segment, e.g. "sounds/bell.mp3" gives
            // "bell.mp3"; it names the file and drives the MIME guess.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Assets are named relative to the playlist folder when one is set.
            InputStream in = !item.isAsset() ? new URL(item.uri).openStream()
                    : getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName works from the extension and gives null for one it does not
            // know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three type flags is true, matching the type that becomes the
            // default.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            // From Android 10 the media store creates the entry before any bytes exist; earlier
            // the service writes the file first and then registers its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder of the type, and it is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null uri skips the copy and reaches the check below, which turns it into an
                // IOException.
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is not checked; a folder that could not be made surfaces as
                // an IOException when the file is opened.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                // DATA points the entry at the written file, and getContentUriForPath picks the
                // media table that matches that path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri == null) {
                throw new IOException("The media store did not add " + name);
            }
            // Setting the default needs permission to write system settings; a refusal throws
            // SecurityException, a RuntimeException, which the catch reports like any other
            // failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            report(ACTION_RINGTONE_SET, getString(R.string.sound_set, item.title, label));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            report(ACTION_ERROR, getString(R.string.unable_to_set_sound, item.title, label));
        }
    }

    private void report(String action, final String message) {
        // The broadcast carries only the action, telling receivers success or failure; the text
        // goes only to the toast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
        // The message is final so the Runnable can capture it; the toast shows on the main thread,
        // after the worker has moved on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Closes both streams in finally, even when a read or write fails, so callers hand over
        // both; up to 8 KB is read per step and only the bytes read are written.
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
