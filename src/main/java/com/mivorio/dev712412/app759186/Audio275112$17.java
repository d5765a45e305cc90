/*
 * Fills the track info fields of an Audio275112 from a loaded TrackMetadata and the captured
 * AudioItem, then shows the info.
 */
package com.mivorio.dev712412.app759186;

final class Audio275112$17 implements MetadataCallback{
    final Audio275112 this$0;
    final AudioItem val$item;

    Audio275112$17(final Audio275112 activity, final AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }

    /**
     * Title and URL always come from the item and the description is always blank; a null
     * trackMetadata blanks album, artist and genre. The fields are set before updateTrackInfo and
     * notifyTrackInfoUpdated so both see the new values, and dialog 3 is removed before dialog 2
     * is shown.
     */
    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoError();
        this.this$0.trackTitle = this.val$item.title;
        if (trackMetadata != null) {
            this.this$0.trackAlbum = trackMetadata.album;
            this.this$0.trackArtist = trackMetadata.artist;
            this.this$0.trackGenre = trackMetadata.genre;
        } else {
            this.this$0.trackAlbum = "";
            this.this$0.trackArtist = "";
            this.this$0.trackGenre = "";
        }
        this.this$0.trackDescription = "";
        this.this$0.trackUrl = this.val$item.url;
        this.this$0.updateTrackInfo();
        this.this$0.showTrackInfo = true;
        this.this$0.notifyTrackInfoUpdated();
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
