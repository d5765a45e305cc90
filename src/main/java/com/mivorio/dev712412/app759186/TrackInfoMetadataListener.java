package com.mivorio.dev712412.app759186;

final class TrackInfoMetadataListener
        implements MetadataListener {
    final Audio275078 owner;

    final AudioItem item;

    TrackInfoMetadataListener(Audio275078 paramAudio,
            final AudioItem audioItem) {
        owner = paramAudio;

        item = audioItem;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        owner.removeDialog(3);
        Audio275078.access$4900(owner);

        owner.trackInfoTitle = item.title;
        // Without metadata, the artist, album and year are blanked so values from an earlier track
        // are not shown.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio275078.access$4700(owner);

        // Every field is set before showDialog(2), so the dialog is built from this track's
        // values.
        owner.showingTrackInfo = true;
        Audio275078.access$5200(owner);
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
