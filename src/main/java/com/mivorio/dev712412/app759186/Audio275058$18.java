/*
 * Fallback used when metadata cannot be read. It shows track info built from item alone, with
 * artist, album, year and shoutcast left blank, and logs it under an error analytics label.
 */
package com.mivorio.dev712412.app759186;

final class Audio275058$18 implements Runnable {
    final Audio275058 audio;
    final AudioItem item;

    Audio275058$18(Audio275058 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.refreshTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
