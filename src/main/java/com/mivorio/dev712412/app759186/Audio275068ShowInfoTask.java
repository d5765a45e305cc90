package com.mivorio.dev712412.app759186;

final class Audio275068ShowInfoTask implements Runnable {
    final /* synthetic */ Audio275068 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio275068ShowInfoTask(Audio275068 audio275068, AudioItem audioItem) {
        this.this$0 = audio275068;
        this.val$item = audioItem;
    }

    /**
     * Error fallback: it sets the same fields as the metadata callback with all metadata blank.
     * Here removeTrackInfoDialog runs before the fields are set.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoRequest();
        this.this$0.removeTrackInfoDialog();
        this.this$0.trackName = this.val$item.title;
        this.this$0.metadataArtist = "";
        this.this$0.metadataAlbum = "";
        this.this$0.metadataYear = "";
        this.this$0.metadataComment = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showTrackInfo = true;
        this.this$0.showDialog(2);
        // This label tells this path apart from the successful metadata path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
