/*
 * Fills the owner's track-info fields from the received metadata and the audio item, then swaps
 * dialog 3 for dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275062MetadataCallback implements MetadataCallback {
    final Audio275062 owner;
    final AudioItem item;

    Audio275062MetadataCallback(final Audio275062 audio, final AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.trackTitle = item.title;
        // Null metadata leaves artist, album and genre blank, while title and description still
        // come from the item.
        if (trackMetadata != null) {
            owner.trackArtist = trackMetadata.artist;
            owner.trackAlbum = trackMetadata.album;
            owner.trackGenre = trackMetadata.genre;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        // The comment field is blank on both paths.
        owner.trackComment = "";
        owner.trackDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.trackInfoReady = true;
        owner.removeTrackInfoDialog();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
