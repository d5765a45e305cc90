package com.mivorio.dev712412.app759186;

final class Audio275068MetadataCallback implements MetadataCallback {
    final /* synthetic */ Audio275068 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio275068MetadataCallback(Audio275068 audio275068, AudioItem audioItem) {
        this.this$0 = audio275068;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoRequest();
        this.this$0.trackName = this.val$item.title;
        // With null metadata, these fields are blanked so values from an earlier track are not
        // shown.
        if (metadata != null) {
            this.this$0.metadataArtist = metadata.artist;
            this.this$0.metadataAlbum = metadata.album;
            this.this$0.metadataYear = metadata.year;
        } else {
            this.this$0.metadataArtist = "";
            this.this$0.metadataAlbum = "";
            this.this$0.metadataYear = "";
        }
        // The comment is cleared in both cases; no metadata value is used for it.
        this.this$0.metadataComment = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showTrackInfo = true;
        this.this$0.removeTrackInfoDialog();
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
