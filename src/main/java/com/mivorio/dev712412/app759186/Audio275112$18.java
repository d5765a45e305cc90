/*
 * Shows track info for the captured AudioItem with only its title and URL, blanking album, artist,
 * genre and description.
 */
package com.mivorio.dev712412.app759186;

final class Audio275112$18 implements Runnable{
    final Audio275112 this$0;
    final AudioItem val$item;

    Audio275112$18(final Audio275112 activity, final AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }

    /**
     * Follows the same steps as the metadata callback when it gets no metadata, but logs the
     * analytics label "Error (AssetFileDescriptor)" so this path is counted separately.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoError();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackAlbum = "";
        this.this$0.trackArtist = "";
        this.this$0.trackGenre = "";
        this.this$0.trackDescription = "";
        this.this$0.trackUrl = this.val$item.url;
        this.this$0.updateTrackInfo();
        this.this$0.showTrackInfo = true;
        this.this$0.notifyTrackInfoUpdated();
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
