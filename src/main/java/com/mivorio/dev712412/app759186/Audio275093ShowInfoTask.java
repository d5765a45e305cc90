/*
 * Shows the track-info dialog with only the item's own title and description once the progress
 * dialog is gone, and logs an analytics event for this path.
 */
package com.mivorio.dev712412.app759186;

final class Audio275093ShowInfoTask implements Runnable {
    final Audio275093 audio;
    final AudioItem item;

    Audio275093ShowInfoTask(final Audio275093 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio275093.PROGRESS_DIALOG_ID);
        Audio275093.clearTrackInfo(this.audio);

        Audio275093.prepareTrackInfoDialog(this.audio);
        // Title and description come from the item, and the other four fields are set to empty
        // strings, so the dialog shows no artist, album, year or stream text.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        // Turn the dialog on and show it.
        Audio275093.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio275093.TRACK_INFO_DIALOG_ID);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
