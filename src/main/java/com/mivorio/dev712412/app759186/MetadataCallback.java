package com.mivorio.dev712412.app759186;

/**
 * Receives the tags of an audio asset or file; null when the file holds none.
 */
public interface MetadataCallback
{
    void onMetadata(TrackMetadata metadata);
}
