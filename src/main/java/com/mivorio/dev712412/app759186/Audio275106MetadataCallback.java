/*
 * Handles the metadata result for one AudioItem: it closes dialog 3, fills the Audio275106 track
 * info fields from the item and the metadata, updates the views, then shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275106MetadataCallback implements MetadataCallback {
    final Audio275106 audio;
    final AudioItem item;

    Audio275106MetadataCallback(com.mivorio.dev712412.app759186.Audio275106 outer, AudioItem audioItem) {
        audio = outer;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        Audio275106.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // A null metadata result still opens the dialog, showing empty artist, album and genre
        // next to the item's own title and description.
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoGenre = trackMetadata.genre;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        audio.trackInfoDetails = "";
        audio.trackInfoDescription = item.description;
        Audio275106.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio275106.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
