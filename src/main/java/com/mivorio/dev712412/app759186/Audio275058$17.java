/*
 * Callback invoked when track metadata has loaded. It fills the track-info fields on audio from
 * item and the metadata, applies and refreshes them, replaces dialog 3 with dialog 2, and logs an
 * analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275058$17 implements MetadataListener {
    final Audio275058 audio;
    final AudioItem item;

    Audio275058$17(Audio275058 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // When metadata is null, artist, album and year are set to empty strings rather than left
        // null.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfo();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
