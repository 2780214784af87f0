package com.valnetra.dizi.hercai;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the calling thread and tells its callback, on the main thread, whether the
 * file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean wasDeleted);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean wasDeleted) {
        callback.onDeleted(wasDeleted);
    }
}
