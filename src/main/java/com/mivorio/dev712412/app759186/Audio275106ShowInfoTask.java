/*
 * Shows the track info dialog for one AudioItem with only its title and description after closing
 * dialog 3; artist, album, genre and details are set to empty strings, and the analytics label
 * records an AssetFileDescriptor error.
 */
package com.mivorio.dev712412.app759186;

final class Audio275106ShowInfoTask implements Runnable {
    final Audio275106 audio;
    final AudioItem item;

    Audio275106ShowInfoTask(com.mivorio.dev712412.app759186.Audio275106 outer, AudioItem audioItem) {
        audio = outer;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio275106.clearTrackInfo(audio);
        Audio275106.prepareTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoDetails = "";
        audio.trackInfoDescription = item.description;
        Audio275106.updateTrackInfoViews(audio);
        // The flag is set before showDialog(2), in the same order as the metadata path.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
