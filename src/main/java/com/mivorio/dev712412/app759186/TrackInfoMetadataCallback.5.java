package com.mivorio.dev712412.app759186;

/**
 * Shows the track info dialog once the track's metadata has been read.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio275080 audio;
    final AudioItem item;

    TrackInfoMetadataCallback(
            final Audio275080 audio,
            final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadata(final TrackMetadata metadata) {
        // Every track info field is rewritten before showDialog(2), so the dialog never shows
        // values from a previous track.
        this.audio.removeDialog(3);
        Audio275080.access$4900(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoGenre = metadata.genre;
        } else {
            // Null metadata still shows the dialog, with empty artist, album and genre.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoGenre = "";
        }
        this.audio.trackInfoComment = "";
        this.audio.trackInfoDescription = this.item.description;

        Audio275080.access$4700(this.audio);
        this.audio.trackInfoAvailable = true;
        Audio275080.access$5200(this.audio);
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
