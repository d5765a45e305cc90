/*
 * Copies artist, album and genre from the received TrackMetadata into the owner's track-info
 * fields, using empty strings when the metadata is null; title and description always come from
 * the AudioItem, and comment is cleared. It then marks the info shown, shows dialog 2 and logs a
 * MediaMetadata analytics event.
 */
package com.mivorio.dev712412.app759186;

// MediaMetadata listener
final class MetadataCallbackImpl implements MetadataCallback
{
    final Audio275063 owner;
    final com.mivorio.dev712412.app759186.AudioItem item;
    
    MetadataCallbackImpl(Audio275063 audio, com.mivorio.dev712412.app759186.AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
        owner.removeDialog(3);
        Audio275063.access$4900(owner);
        owner.trackInfoTitle = item.title;
        if (trackMetadata != null)
        {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoGenre = trackMetadata.genre;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        Audio275063.access$4700(owner);
        owner.trackInfoShown = true;
        // Here access$5200 runs after the fields are set, whereas ErrorFallbackRunnable calls it
        // before.
        Audio275063.access$5200(owner);
        owner.showDialog(2);
        com.mivorio.dev712412.app759186.Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
