/*
 * Closes dialog 3, resets the track-info fields to the item's own title and description, shows
 * dialog 2, and logs an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275056$18 implements Runnable {

    final Audio275056 owner;
    final AudioItem item;

    Audio275056$18(Audio275056 audio275056, AudioItem audioitem) {
        owner = audio275056;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio275056.clearTrackInfo(owner);
        Audio275056.resetTrackInfoFlags(owner);
        owner.trackInfoTitle = item.title;
        // The remaining fields are blanked so that no values from an earlier track remain in the
        // dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio275056.prepareTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
