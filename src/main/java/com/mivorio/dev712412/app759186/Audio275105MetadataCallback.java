/*
 * Callback that fills the track-info fields of an Audio275105 from a TrackMetadata result and then
 * shows the track-info dialog. Title and description always come from the AudioItem. When the
 * metadata is null, artist, album and genre become empty strings, and comment is always cleared.
 */
package com.mivorio.dev712412.app759186;

final class Audio275105MetadataCallback implements MetadataCallback {
    final Audio275105 audio;
    final AudioItem item;

    Audio275105MetadataCallback(final Audio275105 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        Audio275105.clearTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoGenre = trackMetadata.genre;
        } else {
            this.audio.trackInfoGenre = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoArtist = "";
        }
        this.audio.trackInfoComment = "";
        this.audio.trackInfoDescription = this.item.description;
        // Views are updated and trackInfoLoaded is set before the dialog is prepared and shown.
        Audio275105.updateTrackInfoViews(this.audio);
        this.audio.trackInfoLoaded = true;
        Audio275105.prepareTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
