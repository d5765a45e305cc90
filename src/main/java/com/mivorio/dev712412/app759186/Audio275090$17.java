/*
 * Fills the Audio275090 track-info fields when metadata arrives and shows the dialog: it removes
 * dialog 3, clears the old info, takes title and description from the item and artist, album and
 * year from the metadata, then updates the views, prepares and shows dialog 2 and logs an
 * analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275090$17 implements MetadataCallback {
    final Audio275090  outer;
    final AudioItem item;

    Audio275090$17(final Audio275090 aVoid, AudioItem itemObj) {
        this.outer = aVoid;
        this.item = itemObj;
    }

    @Override
    public final void onMetadata(TrackMetadata tm) {
        outer.removeDialog(3);
        Audio275090.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        if (tm != null) {
            outer.trackInfoArtist = tm.artist;
            outer.trackInfoAlbum = tm.album;
            outer.trackInfoYear = tm.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio275090.updateTrackInfoViews(this.outer);
        outer.showingTrackInfo = true;
        Audio275090.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
