/*
 * Runs the deletions on AsyncTask's background thread and hands one boolean to the callback on the
 * main thread; an empty path list yields true.
 */
package com.mivorio.dev455392.app968899;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells the callback whether all of them went. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted; only an existing file that fails to delete makes
            // the result false, and the loop still goes on to the remaining paths.
            if (file.exists() && !file.delete()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) callback.onResult(success);
    }
}
