/*
 * Deletes only the first path passed to execute, so at least one is required, and hands the result
 * of File.delete, false when nothing was removed, to the callback.
 */
package com.zenrenia.guyonwatonfullalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then calls back on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onFinished(success);
    }
}
