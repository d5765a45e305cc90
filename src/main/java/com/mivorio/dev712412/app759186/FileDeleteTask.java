/*
 * Deletes every given path on the AsyncTask background thread and passes one combined flag to the
 * optional callback on the main thread; true means each delete succeeded.
 */
package com.mivorio.dev712412.app759186;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // One failed delete makes the result false, but the loop still tries the remaining paths;
        // no paths at all gives true.
        boolean success = true;
        for (String path : paths)
            if (!new File(path).delete())
                success = false;
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
            callback.onResult(success);
    }
}
