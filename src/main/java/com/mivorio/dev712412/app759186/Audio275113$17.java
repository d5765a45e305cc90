/*
 * Fills the owner's track-info fields once media metadata arrives for an AudioItem, then closes
 * dialog 3, shows dialog 2 with the new values and logs a "Show Track Info" analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275113$17
        implements MetadataCallback
{

    @Override
    public final void onMetadataRetrieved(TrackMetadata trackmetadata)
    {
        owner.removeDialog(3);
        Audio275113.access$4900(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the info dialog, with artist, album and year left blank; title
        // and description always come from the item, and the shoutcast field is always emptied.
        if(trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio275113.access$4700(owner);
        owner.showingTrackInfo = true;
        Audio275113.access$5200(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio275113 owner;
    final AudioItem item;

    Audio275113$17(Audio275113 audio275113, AudioItem audioitem)
    {
        owner = audio275113;
        item = audioitem;
    }
}
