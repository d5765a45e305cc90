/*
 * Used when metadata is not available: it closes dialog 3 and shows dialog 2 with only the item's
 * title and description, leaving the other fields empty. It calls showTrackInfoFields before the
 * fields are filled, and it logs an analytics event tagged as an error.
 */
package com.mivorio.dev712412.app759186;

final class Audio275103ShowInfoTask implements Runnable {
    final Audio275103 audio;
    final AudioItem item;

    Audio275103ShowInfoTask(Audio275103 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio275103.clearTrackInfo(this.audio);
        Audio275103.showTrackInfoFields(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoGenre = "";
        this.audio.trackInfoComment = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio275103.updateTrackInfoViews(this.audio);
        this.audio.trackInfoAvailable = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
