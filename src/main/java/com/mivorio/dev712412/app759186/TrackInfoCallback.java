package com.mivorio.dev712412.app759186;

/**
 * Fills the track info fields. Artist, album and year become empty strings when no metadata
 * arrived, and the Shoutcast field is always cleared.
 */
final class TrackInfoCallback
    implements MetadataCallback
{
    final Audio275073 this$0;
    final AudioItem val$item;

    TrackInfoCallback(Audio275073 audio275073, AudioItem audioitem)
    {
        this$0 = audio275073;
        val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        this$0.removeDialog(3);
        Audio275073.access$4900(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackmetadata != null)
        {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio275073.access$4700(this$0);
        this$0.showingTrackInfo = true;
        Audio275073.access$5200(this$0);
        // Runs only after every field is set, so the dialog never shows values from a previous
        // track.
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
