/*
 * Shows track info for an item without metadata: it swaps dialog 3 for dialog 2 with only title
 * and description filled.
 */
package com.mivorio.dev712412.app759186;

final class Audio275100$18 implements Runnable {

    final Audio275100 owner;
    final AudioItem item;

    Audio275100$18(Audio275100 audio275100, AudioItem audioitem) {
        super();
        owner = audio275100;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio275100.access$4900(owner);
        // Unlike the metadata callback, this calls access$5200 before the fields are set and
        // before showingTrackInfo is true.
        Audio275100.access$5200(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio275100.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        // The analytics label marks this path as the error case.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
