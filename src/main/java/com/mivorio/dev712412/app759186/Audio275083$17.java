/*
 * Fills the track info fields of audio from the captured item and the received metadata, refreshes
 * the views, then prepares and shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275083$17 implements MetadataCallback
{
    final Audio275083 audio;
    final AudioItem item;

    Audio275083$17(Audio275083 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();

        audio.trackInfoTitle = item.name;

        // Null metadata still gets artist, album and year set, as empty strings, so the dialog
        // never shows values from another track.
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;
        // Called only after every field is assigned, so the views show one consistent track.
        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;

        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
