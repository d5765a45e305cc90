/*
 * Records the source, opens a MediaMetadataRetriever on it, and publishes whatever tags it finds
 * through publishProgress. Any runtime failure's message goes to errorMessage instead.
 * doInBackground always returns null, so results reach listeners only as progress. The retriever
 * is released on every path.
 */
package com.mivorio.dev712412.app759186;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file (a path, or an http(s) url) and reports them through
 * progress().
 */
public class LocalTrackInfoTask extends TrackInfoTask<String>
{
    public LocalTrackInfoTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackMetadata2 doInBackground(String... paths)
    {
        // The source is set first so that it is recorded even when opening the retriever fails.
        source = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // http and https sources use the overload that takes a header map, here empty. Any
            // other string is passed as a local file path.
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            // This may publish null when the file has none of the five tags.
            publishProgress(readTags(retriever));
        } catch (RuntimeException e) {
            errorMessage = String.valueOf(e.getMessage());
        } finally {
            // Releasing in finally frees the native retriever after a failure too.
            release(retriever);
        }
        return null;
    }

    /** The tags the retriever found, or null when it found none. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever)
    {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // Null only when all five keys are missing; a file with only a year still yields metadata.
        if (metadata.title == null && metadata.artist == null && metadata.album == null && metadata.year == null
                && metadata.genre == null) {
            return null;
        }
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try {
            // Exceptions from release are swallowed so cleanup never replaces the task's result or
            // error.
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // already released
        }
    }
}
