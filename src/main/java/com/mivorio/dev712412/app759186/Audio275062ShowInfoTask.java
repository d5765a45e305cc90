/*
 * Shows the track-info dialog with only the item's title and description, blanking the metadata
 * fields, and logs the event under an error label.
 */
package com.mivorio.dev712412.app759186;

final class Audio275062ShowInfoTask implements Runnable {
    final Audio275062 owner;
    final AudioItem item;

    Audio275062ShowInfoTask(final Audio275062 audio, final AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.removeTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.trackInfoReady = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
