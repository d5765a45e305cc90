/*
 * Handles track metadata for an item: it closes dialog 3, then fills the activity's track info
 * fields from the metadata and the item, and opens dialog 2. A null metadata leaves artist, album
 * and genre empty, while the title and description still come from the item. The fields are filled
 * before updateTrackInfoViews and showTrackInfoFields run, and trackInfoAvailable is set before
 * the dialog opens. Each call logs an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275103MetadataCallback implements MetadataCallback {
    final Audio275103 audio;
    final AudioItem item;

    Audio275103MetadataCallback(Audio275103 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        Audio275103.clearTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoGenre = metadata.genre;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoGenre = "";
        }
        this.audio.trackInfoComment = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio275103.updateTrackInfoViews(this.audio);
        this.audio.trackInfoAvailable = true;
        Audio275103.showTrackInfoFields(this.audio);
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
