/*
 * Fills the activity's track-info fields for one AudioItem from the given metadata, then opens the
 * track-info dialog and logs an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275095$17 implements MetadataCallback {
    final Audio275095 activity;

    final AudioItem item;

    Audio275095$17(Audio275095 audio275095, AudioItem pAudioItem) {
        super();
        this.activity = audio275095;
        this.item = pAudioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackTitle = this.item.title;
        // With null metadata, artist, album and year become empty strings, so the dialog shows
        // only the item's title and description.
        if (trackMetadata != null) {
            this.activity.trackArtist = trackMetadata.artist;
            this.activity.trackAlbum = trackMetadata.album;
            this.activity.trackYear = trackMetadata.year;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // The shoutcast text is always cleared; title and description come from the item, not from
        // the metadata.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.resetTrackInfoDialog();
        // Dialog 3 is removed first, and dialog 2 is shown only after the views are updated and
        // reset.
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
