package com.mivorio.dev712412.app759186;

final class Audio275052$17 implements MetadataCallback
{
    Audio275052$17(Audio275052 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Drops dialog 3 before dialog 2 opens.
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year so no values linger from an earlier track.
        if (trackmetadata != null)
        {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        // Title and description always come from the item.
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoPanel();
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio275052 audio;
    final AudioItem item;
}
