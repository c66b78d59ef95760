/*
 * An AsyncTask that deletes the given paths on a background thread and hands one combined result
 * to the callback.
 */
package com.BravoTix.TikTok;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, and reports on the main thread whether every one of them was
 * deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onFinished(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // Non-short-circuit, so every path is tried even after one fails: if the second of
            // three fails, the third is still deleted and the result is false. A path with no file
            // also counts as a failure, and no paths at all give true.
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onFinished(result);
        }
    }
}
