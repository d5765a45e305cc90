/*
 * Replaces dialog 3 with dialog 2 showing only the item's title and description, with every other
 * field blank, and logs the event under an AssetFileDescriptor error label. Unlike the metadata
 * callback, it shows the panel before setting the fields.
 */
package com.mivorio.dev712412.app759186;

final class Audio275101$18 implements Runnable {

    final Audio275101 audio;
    final AudioItem item;

    Audio275101$18(Audio275101 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.showTrackInfoPanel();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
