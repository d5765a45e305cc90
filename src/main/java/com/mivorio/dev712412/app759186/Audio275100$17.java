/*
 * When track metadata arrives, it fills the owner's track-info fields from the item and the
 * metadata, then swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275100$17 implements MetadataCallback {

    final Audio275100 owner;
    final AudioItem item;

    Audio275100$17(Audio275100 audio275100, AudioItem audioitem) {
        super();
        owner = audio275100;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        owner.removeDialog(3);
        Audio275100.access$4900(owner);
        owner.trackInfoTitle = item.title;
        // When the metadata is null, artist, album and year become empty strings rather than null.
        if (trackmetadata != null) {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } 
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio275100.access$4700(owner);
        // showingTrackInfo is set before access$5200 and showDialog(2) run.
        owner.showingTrackInfo = true;
        Audio275100.access$5200(owner);
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
