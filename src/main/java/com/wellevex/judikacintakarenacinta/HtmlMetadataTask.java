/*
 * Opens a remote file with MediaMetadataRetriever on a worker thread, wraps the result in a
 * TrackInfo and hands it, or null on failure, to the callback.
 */
package com.wellevex.judikacintakarenacinta;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL. The callback runs on the main thread unless
 * the task was cancelled.
 */
final class HtmlMetadataTask extends AsyncTask<String, Void, TrackInfo> implements InfoLoadTask {
    private final MetadataCallback callback;

    HtmlMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource reports an unreadable source with a RuntimeException, which becomes a
            // null result.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released whether or not reading worked; the IOException that its
            // release may declare is ignored.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onMetadataLoaded(trackInfo);
    }
}
