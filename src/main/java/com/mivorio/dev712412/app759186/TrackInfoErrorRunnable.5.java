package com.mivorio.dev712412.app759186;

/**
 * Shows the track info dialog without metadata when the track could not be read.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio275080 audio;
    final AudioItem item;

    TrackInfoErrorRunnable(
            final Audio275080 audio,
            final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // Sets the same fields as TrackInfoMetadataCallback, all without metadata. Here
        // access$5200 runs before the fields are set, not after trackInfoAvailable.
        this.audio.removeDialog(3);
        Audio275080.access$4900(this.audio);
        Audio275080.access$5200(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoGenre = "";
        this.audio.trackInfoComment = "";
        this.audio.trackInfoDescription = this.item.description;

        Audio275080.access$4700(this.audio);
        this.audio.trackInfoAvailable = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
