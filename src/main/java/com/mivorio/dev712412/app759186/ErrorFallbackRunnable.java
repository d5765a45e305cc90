/*
 * Fills the owner's track-info fields from the AudioItem alone, clearing artist, album, genre and
 * comment, then removes dialog 3, shows dialog 2 and logs an analytics event tagged as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev712412.app759186;

// Shows the track info dialog without metadata
final class ErrorFallbackRunnable implements Runnable
{
    final Audio275063 owner;
    final com.mivorio.dev712412.app759186.AudioItem item;
    
    ErrorFallbackRunnable(Audio275063 audio, com.mivorio.dev712412.app759186.AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Unlike MetadataCallbackImpl, both access$4900 and access$5200 run here before any field
        // is set.
        Audio275063.access$4900(owner);
        Audio275063.access$5200(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        Audio275063.access$4700(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
        com.mivorio.dev712412.app759186.Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
