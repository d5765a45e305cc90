package com.mivorio.dev712412.app759186;

final class Audio275111ShowInfoTask implements Runnable {

    final Audio275111 outer;
    final AudioItem val$item;

    Audio275111ShowInfoTask(Audio275111 audio275111, AudioItem audioitem) {
        super();
        outer = audio275111;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio275111.clearTrackInfo(outer);
        Audio275111.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = val$item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoYear = "";
        outer.trackInfoDescription = val$item.description;
        Audio275111.updateTrackInfoViews(outer);
        outer.trackInfoAvailable = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
