/*
 * Shows the track info dialog with only the item's title and description. It first closes the
 * waiting dialog, clears the pending lookup and resets the scroll, then logs the event as an
 * AssetFileDescriptor error.
 */
package com.mivorio.dev712412.app759186;

final class Audio275111ShowInfoTask implements Runnable {

    final Audio275111 outer;
    final AudioItem item;

    Audio275111ShowInfoTask(Audio275111 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio275111.DIALOG_WAITING_FOR_TRACK_INFO);
        Audio275111.clearTrackInfo(outer);
        Audio275111.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        // The artist, album, genre and stream fields are blanked so that no values from an earlier
        // track appear in this dialog.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio275111.updateTrackInfoViews(outer);
        outer.trackInfoAvailable = true;
        outer.showDialog(Audio275111.DIALOG_TRACK_INFO);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
