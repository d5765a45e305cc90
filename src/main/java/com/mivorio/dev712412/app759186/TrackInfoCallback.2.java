package com.mivorio.dev712412.app759186;

/**
 * Metadata callback for displaying track information
 */
final class TrackInfoCallback implements MetadataListener {
    final AudioItem item;
    final Audio275076 owner;

    TrackInfoCallback(Audio275076 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        // The fields are set after clearTrackInfoState and before refreshTrackInfoView, so the
        // view reads the new values. Null metadata leaves artist, album and year empty.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoView();
        // The flag is set before the dialog is prepared and shown.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
