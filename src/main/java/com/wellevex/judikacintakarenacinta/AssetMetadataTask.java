/*
 * Reads a bundled track's tags on a worker thread and hands the resulting TrackInfo, or null when
 * reading failed, to the callback.
 */
package com.wellevex.judikacintakarenacinta;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, given as the AssetFileDescriptor that the screen opened, and
 * closes it. The callback runs on the main thread unless the task was cancelled.
 */
final class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements InfoLoadTask {
    private final MetadataCallback callback;

    AssetMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length confine the retriever to this asset's slice of the
            // descriptor, because a bundled asset can sit inside a larger file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever and the descriptor are released whether reading worked or not.
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onMetadataLoaded(trackInfo);
    }
}
