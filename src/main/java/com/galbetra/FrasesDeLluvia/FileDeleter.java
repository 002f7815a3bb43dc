/*
 * Runs one File.delete off the main thread and passes its boolean to the callback on the main
 * thread. False covers both a missing file and a file that could not be removed.
 */
package com.galbetra.FrasesDeLluvia;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the path it is executed with, off the main thread; the callback runs on the main thread. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onFinished(deleted);
    }
}
