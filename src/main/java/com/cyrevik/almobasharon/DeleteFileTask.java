package com.cyrevik.almobasharon;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells its listener, on the main thread,
 * whether all of them were deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onFinished(boolean deleted);
    }

    private final Listener listener;

    public DeleteFileTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure. With no
            // paths the result is true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // A null listener only skips the report.
        if (listener != null) {
            listener.onFinished(deleted);
        }
    }
}
