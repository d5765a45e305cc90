/*
 * Once metadata for an item arrives, removes dialog 3, clears the owner's pending track-info
 * request and fills the owner's track-info fields from the item and the metadata, then shows
 * dialog 2 and logs an analytics event. A null result blanks artist, album and year, and the
 * comment is blanked in either case.
 */
package com.mivorio.dev712412.app759186;

final class Audio275068MetadataCallback implements MetadataCallback {
    final Audio275068 owner;
    final AudioItem item;

    Audio275068MetadataCallback(Audio275068 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoRequest();
        this.owner.trackName = this.item.title;
        if (metadata != null) {
            this.owner.metadataArtist = metadata.artist;
            this.owner.metadataAlbum = metadata.album;
            this.owner.metadataYear = metadata.year;
        } else {
            this.owner.metadataArtist = "";
            this.owner.metadataAlbum = "";
            this.owner.metadataYear = "";
        }
        this.owner.metadataComment = "";
        this.owner.trackDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showTrackInfo = true;
        this.owner.removeTrackInfoDialog();
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
