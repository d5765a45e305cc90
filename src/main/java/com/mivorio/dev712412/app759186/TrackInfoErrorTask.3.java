package com.mivorio.dev712412.app759186;

/**
 * Track info error runnable
 */
final class TrackInfoErrorTask implements Runnable {
    final AudioItem item;
    final Audio275076 owner;

    TrackInfoErrorTask(Audio275076 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        // Here prepareTrackInfoDialog runs before the fields are filled, unlike in
        // TrackInfoCallback. The title and description still come from the item.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
