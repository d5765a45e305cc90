package com.mivorio.dev712412.app759186;

final class Audio275062MetadataCallback implements MetadataCallback {
    final Audio275062 this$0;
    final AudioItem val$item;

    Audio275062MetadataCallback(final Audio275062 audio, final AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this$0.removeDialog(3);
        this$0.clearTrackInfoRequest();
        this$0.trackTitle = val$item.title;
        // Null metadata blanks artist, album and genre, so values from a previously shown track
        // never carry over.
        if (trackMetadata != null) {
            this$0.trackArtist = trackMetadata.artist;
            this$0.trackAlbum = trackMetadata.album;
            this$0.trackGenre = trackMetadata.genre;
        }
        else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackDescription = val$item.description;
        this$0.resetTrackInfoScroll();
        // The ready flag is raised only after every track field is filled, just before the info
        // dialog is shown.
        this$0.trackInfoReady = true;
        this$0.removeTrackInfoDialog();
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
