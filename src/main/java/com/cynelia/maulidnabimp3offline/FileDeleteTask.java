/*
 * Runs the deletes on AsyncTask's background thread, then hands their combined result to the
 * callback from onPostExecute on the main thread.
 */
package com.cynelia.maulidnabimp3offline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread, then tells its callback on the main thread whether they were deleted. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // Using &= rather than && keeps deleting the remaining paths after one fails. The
            // result is true only when every delete succeeded, and it is true for no paths at all.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // A null callback is allowed; the deletes still happen.
        if (callback != null) {
            callback.onDeleteResult(deleted);
        }
    }
}
