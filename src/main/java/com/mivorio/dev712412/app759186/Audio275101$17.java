/*
 * Replaces dialog 3 with dialog 2 showing the item's track info and logs an analytics event. Title
 * and description always come from the item, while a null result leaves artist, album and year
 * empty. The views are refreshed before the panel and dialog open, so they show the new values.
 */
package com.mivorio.dev712412.app759186;

final class Audio275101$17 implements MetadataCallback {

    final Audio275101 audio;
    final AudioItem item;

    Audio275101$17(Audio275101 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaTrackMetadata result) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showTrackInfoPanel();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
