package com.mivorio.dev712412.app759186;

final class Audio275093MetadataCallback implements MetadataCallback {
    final Audio275093 audio;
    final AudioItem item;

    Audio275093MetadataCallback(final Audio275093 audio275093, final AudioItem val$item) {
        this.audio = audio275093;
        this.item = val$item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown. A null result still opens track info, with
        // artist, album and year blanked rather than left over from an earlier track.
        this.audio.removeDialog(3);
        Audio275093.clearTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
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
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
