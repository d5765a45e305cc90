/*
 * Reports a track-info failure on the owner: it removes dialog 3, runs the owner's helper calls,
 * fills the track-info fields from the item's title and description with the other fields blank,
 * marks track info as showing, opens dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio275078 owner;

    final AudioItem item;

    TrackInfoErrorRunnable(Audio275078 paramAudio,
                                 final AudioItem audioItem) {
        owner = paramAudio;

        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio275078.access$4900(owner);

        Audio275078.access$5200(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio275078.access$4700(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
