/*
 * Deletes the single path passed to execute on a worker thread and reports File.delete's outcome
 * on the main thread.
 */
package com.wellevex.judikacintakarenacinta;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and hands the result to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // The result is false when the file is missing or could not be removed; only the first
        // path is used.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
