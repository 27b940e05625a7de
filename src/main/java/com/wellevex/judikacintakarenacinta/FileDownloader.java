/*
 * Runs downloads on IntentService's single worker thread, so they happen one after another in
 * arrival order. Each start names a source, a destination and a timestamp. Bytes go to a .part
 * file, which is renamed to the destination only when the download is complete. Cancellation
 * crosses threads through cancelTimes: onStartCommand, on the main thread, records a cancel time
 * at once, and the worker checks it between chunks. Every broadcast is a copy of one report
 * intent, so all of them carry the source, destination and cache file name.
 */
package com.wellevex.judikacintakarenacinta;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one start at a time, and reports DOWNLOADING, PROGRESS
 * and then DOWNLOADED, CANCELLED or ERROR with local broadcasts. A CANCEL start is noted on arrival
 * and stops the downloads of its uri that were started before it.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.wellevex.judikacintakarenacinta.extra.";
    private static final String BROADCAST = "com.wellevex.judikacintakarenacinta.FileDownloader.broadcast.";

    /**
     * A concurrent map, because onStartCommand writes it on the main thread while the worker reads
     * it. There is one entry per uri, and a later cancel replaces the earlier time.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted here, as the download it stops holds the queue; the queued CANCEL itself does nothing.
        if (intent != null && "com.wellevex.judikacintakarenacinta.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a download stamped 100 is stopped by a cancel stamped 150, but a download
        // started later and stamped 200 runs. With no cancel on record for the uri, nothing is
        // cancelled.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL, like any other action, was already dealt with in onStartCommand; only starts
        // without an action are downloads.
        if (intent == null || intent.getAction() != null) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent report = new Intent().addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", fromUri)
                .putExtra(EXTRA + "TO_PATH", toPath)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        // DOWNLOADING goes out before connecting, so listeners see the start even when the
        // connection then fails.
        broadcastManager.sendBroadcast(new Intent(report).setAction(BROADCAST + "DOWNLOADING"));

        // Writing beside the target keeps a partial file from ever appearing under toPath.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // Any status of 400 or above becomes an ERROR broadcast carrying the status code and
            // message.
            if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            // Parameters after the semicolon are dropped before the comparison, so "text/html;
            // charset=utf-8" is checked as "text/html".
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("unacceptable MIME type " + mimeType);

            // getContentLength gives -1 when the length is unknown, and that becomes 0 here.
            // reportTime starts at 0, so the first chunk always sends PROGRESS.
            long totalBytes = Math.max(connection.getContentLength(), 0), progressBytes = 0, reportTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // Checked before each write, so a cancel stops the copy within one 8 KB chunk.
                    if (isCancelled(fromUri, timestamp)) break;
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // PROGRESS broadcasts are sent at most once every 500 ms.
                    if (System.currentTimeMillis() - reportTime >= 500) {
                        reportTime = System.currentTimeMillis();
                        broadcastManager.sendBroadcast(new Intent(report).setAction(BROADCAST + "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // Checked again after the streams close. This covers both a break from the loop and a
            // cancel that came after the last chunk; the part file is removed and no DOWNLOADED is
            // sent.
            if (isCancelled(fromUri, timestamp)) {
                partFile.delete();
                broadcastManager.sendBroadcast(new Intent(report).setAction(BROADCAST + "CANCELLED"));
                return;
            }
            // The rename publishes the file. If it fails, the catch below deletes the part file
            // and reports ERROR.
            if (!partFile.renameTo(new File(toPath))) throw new IOException("unable to write " + toPath);
            // AUTOPLAY and its PendingIntent are passed through unchanged for the receiver to act
            // on.
            broadcastManager.sendBroadcast(new Intent(report).setAction(BROADCAST + "DOWNLOADED")
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
        } catch (IOException e) {
            // Any IOException ends here, including a rejected status or MIME type. ERROR_MESSAGE
            // is the text of the throw above or the library's own message.
            partFile.delete();
            broadcastManager.sendBroadcast(new Intent(report).setAction(BROADCAST + "ERROR")
                    .putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
