package com.mivorio.dev712412.app759186;

final class Audio275069$17 implements TrackMetadataListener {

    final Audio275069 this$0;

    final AudioItem val$audioItem;

    Audio275069$17(Audio275069 audio275069, AudioItem audioitem) {
        this.this$0 = audio275069;
        this.val$audioItem = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = val$audioItem.title;
        // When metadata is null, artist, album and year are blanked so no values remain from a
        // previous track.
        if(trackmetadata != null) {
            this.this$0.trackInfoArtist = trackmetadata.artist;
            this.this$0.trackInfoAlbum = trackmetadata.album;
            this.this$0.trackInfoYear = trackmetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always blank here. Title and description come from the item, not
        // the metadata.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$audioItem.description;
        // The info is refreshed before the dialog is reset and shown, so dialog 2 opens with the
        // new values.
        this.this$0.refreshTrackInfo();
        this.this$0.trackInfoShowing = true;
        this.this$0.resetTrackInfoDialog();
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
