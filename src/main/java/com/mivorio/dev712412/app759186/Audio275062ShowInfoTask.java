package com.mivorio.dev712412.app759186;

/**
 * Fallback when the file cannot be opened. It shows only the item's title and description, and
 * logs a separate analytics label.
 */
final class Audio275062ShowInfoTask implements Runnable {
    final Audio275062 this$0;
    final AudioItem val$item;

    Audio275062ShowInfoTask(final Audio275062 audio, final AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfoRequest();
        this$0.removeTrackInfoDialog();
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
