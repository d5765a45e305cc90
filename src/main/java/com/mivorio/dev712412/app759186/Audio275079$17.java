package com.mivorio.dev712412.app759186;

final class Audio275079$17  implements MetadataCallback {
    final Audio275079 outer;
    final AudioItem item;
    Audio275079$17(final Audio275079 this$0, final AudioItem audioItem) {
        super();
        this.outer = this$0;
        this.item = audioItem;
    }
    
    /**
     * Fills the track info fields, then shows dialog 2.
     */
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.outer.removeDialog(3);
        Audio275079.access$4900(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Without metadata the fields are blanked so values from a previous track do not show.
        if (trackMetadata != null) {
            this.outer.trackInfoArtist = trackMetadata.artist;
            this.outer.trackInfoAlbum = trackMetadata.album;
            this.outer.trackInfoGenre = trackMetadata.genre;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoGenre = "";
        }
        this.outer.trackInfoComment = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio275079.access$4700(this.outer);
        // Set before the dialog is shown so its contents are complete.
        this.outer.trackInfoReady = true;
        Audio275079.access$5200(this.outer);
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
