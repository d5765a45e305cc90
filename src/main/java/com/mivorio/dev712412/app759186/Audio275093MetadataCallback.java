/*
 * Takes the metadata for one item and shows it in the track-info dialog of the given Audio275093.
 * It removes the progress dialog, clears the track fields, then fills the title and description
 * from the item and the artist, album and year from the metadata. Finally it refreshes the views,
 * shows the dialog and records an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275093MetadataCallback implements MetadataCallback {
    final Audio275093 audio;
    final AudioItem item;

    Audio275093MetadataCallback(final Audio275093 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.audio.removeDialog(Audio275093.PROGRESS_DIALOG_ID);
        Audio275093.clearTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings,
        // so only the item's own text is shown.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // Shoutcast info (current track)
        this.audio.trackInfoShoutcast = "";

        // Item description
        this.audio.trackInfoDescription = this.item.description;

        // Turn the dialog on and show it.
        Audio275093.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        Audio275093.prepareTrackInfoDialog(this.audio);
        this.audio.showDialog(Audio275093.TRACK_INFO_DIALOG_ID);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
