package com.mivorio.dev712412.app759186;

final class Audio275090$18 implements Runnable {
    final Audio275090 outer;
    final AudioItem item;

    Audio275090$18(final Audio275090 aVoid, AudioItem itemObj) {
        this.outer = aVoid;
        this.item = itemObj;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio275090.clearTrackInfo(this.outer);
        Audio275090.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio275090.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        // The event label tells this fallback apart from the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
