/*
 * Opens the descriptor's byte range in a MediaMetadataRetriever on the background thread and
 * passes the tags from LocalTrackInfoTask.readTags to publishProgress. A runtime failure stores
 * its message in errorMessage instead. The retriever and descriptor are released either way, and
 * the result is always null.
 */
package com.mivorio.dev712412.app759186;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio asset and reports them through progress().
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    public AssetInfoTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackMetadata2 doInBackground(AssetFileDescriptor... descriptors)
    {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor points into the package
            // file, not at a standalone file.
            retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            publishProgress(LocalTrackInfoTask.readTags(retriever));
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so errorMessage is set on
            // every failure.
            errorMessage = String.valueOf(e.getMessage());
        } finally {
            LocalTrackInfoTask.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
        // Tags travel only through publishProgress. The returned value carries nothing.
        return null;
    }
}
