/*
 * Handles a metadata result for one audio item. It closes the waiting dialog, fills the outer
 * screen's track info fields from the item and the metadata, refreshes the views, and then shows
 * the track info dialog and records an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275111MetadataCallback implements MetadataCallback {

    final Audio275111 outer;
    final AudioItem item;

    Audio275111MetadataCallback(Audio275111 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(Audio275111.DIALOG_WAITING_FOR_TRACK_INFO);
        Audio275111.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoGenre = metadata.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio275111.updateTrackInfoViews(outer);
        // The flag is set only after the views have been updated, just before the dialog is
        // prepared and shown.
        outer.trackInfoAvailable = true;
        Audio275111.prepareTrackInfoDialog(outer);
        outer.showDialog(Audio275111.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
