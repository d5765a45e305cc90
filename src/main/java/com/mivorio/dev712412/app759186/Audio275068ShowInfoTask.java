package com.mivorio.dev712412.app759186;

final class Audio275068ShowInfoTask implements Runnable {
    final Audio275068 owner;
    final AudioItem item;

    Audio275068ShowInfoTask(Audio275068 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Error fallback: it sets the same fields as the metadata callback with all metadata blank.
     * Here removeTrackInfoDialog runs before the fields are set.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoRequest();
        this.owner.removeTrackInfoDialog();
        this.owner.trackName = this.item.title;
        this.owner.metadataArtist = "";
        this.owner.metadataAlbum = "";
        this.owner.metadataYear = "";
        this.owner.metadataComment = "";
        this.owner.trackDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showTrackInfo = true;
        this.owner.showDialog(2);
        // This label tells this path apart from the successful metadata path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
