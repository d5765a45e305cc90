package com.mivorio.dev712412.app759186;

import android.os.AsyncTask;

/**
 * Common base of the track info tasks, so a screen can hold and cancel whichever one runs.
 * A file task reports the tags it read through progress(); a stream task reports the server's
 * figures through done(). A failure goes to error(), a cancel to canceled().
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, TrackMetadata, TrackMetadata2>
{
    public interface Listener
    {
        void progress(TrackMetadata metadata);

        /** source is the address the task read, so a caller can remember a bad one. */
        void done(TrackMetadata2 info, String source);

        void canceled();

        void error(String errorMessage);
    }

    private final Listener listener;
    /** The url or path being read; handed back with done(). */
    protected String source;
    /** Set in the background when reading fails. */
    protected String errorMessage;

    protected TrackInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onProgressUpdate(TrackMetadata... values)
    {
        if (listener != null && !isCancelled()) {
            listener.progress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata2 result)
    {
        if (listener == null) {
            return;
        }
        if (errorMessage != null) {
            listener.error(errorMessage);
        } else if (result != null) {
            listener.done(result, source);
        }
    }

    @Override
    protected void onCancelled()
    {
        if (listener != null) {
            listener.canceled();
        }
    }
}
