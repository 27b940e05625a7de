/*
 * Runs one status fetch off the main thread. doInBackground records the uri, downloads and parses
 * the page, and leaves either a result, or null plus an error code in a field. onPostExecute then
 * runs on the main thread and turns a null into an onError call followed by onLoaded(empty()). The
 * uri and error fields carry that state from the worker thread to onPostExecute.
 */
package com.wellevex.judikacintakarenacinta;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the /7.html status page of a live stream's server (the stream uri is the parameter) and
 * hands the result to the callback on the main thread. The page body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * A failed fetch reports the uri with ERROR_FETCH_FAILED or ERROR_BAD_STATUS_PAGE and then still
 * delivers AudioLoadResult.empty(), so the waiting dialog always closes.
 */
final class AudioLoader extends AsyncTask<String, Void, AudioLoadResult> implements InfoLoadTask {

    /** Receives the status of one stream. */
    interface LoadCallback {
        void onLoaded(AudioLoadResult result);

        /** message is the stream uri that failed. */
        void onError(String message, int error);
    }

    static final int ERROR_FETCH_FAILED = -1;
    static final int ERROR_BAD_STATUS_PAGE = -3;

    private final LoadCallback callback;
    private String uri;
    private int error;

    AudioLoader(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioLoadResult doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            // The absolute path replaces the stream's path on the same host and port: a stream at
            // host:8000/live resolves to host:8000/7.html.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // The server sends the page, rather than the stream, only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_FETCH_FAILED;
            return null;
        }
        // Tags are stripped before splitting, and the limit of 7 keeps any commas inside the song
        // title: "3,1,9,100,5,128,Band, Song" gives the title "Band, Song".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            return new AudioLoadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // Fewer than seven fields or a non-numeric count ends up here, so a page in another
            // format reports ERROR_BAD_STATUS_PAGE instead of crashing the task.
            error = ERROR_BAD_STATUS_PAGE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioLoadResult result) {
        // A null always comes with error set by doInBackground. onError goes first, so the caller
        // learns of the failure before the empty result closes its wait.
        if (result == null) {
            callback.onError(uri, error);
            result = AudioLoadResult.empty();
        }
        callback.onLoaded(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            // The whole body is buffered and decoded as UTF-8, and the stream is closed even when
            // a read fails.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
