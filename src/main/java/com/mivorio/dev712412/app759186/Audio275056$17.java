package com.mivorio.dev712412.app759186;

final class Audio275056$17 implements MetadataCallback {
    
    final Audio275056 owner;
    final AudioItem item;

    Audio275056$17(Audio275056 audio275056, AudioItem audioitem) {
        owner = audio275056;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata mediametadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio275056.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if(mediametadata != null) {
            owner.trackInfoArtist = mediametadata.artist;
            owner.trackInfoAlbum = mediametadata.album;
            owner.trackInfoYear = mediametadata.year;
        } else
        {
            // Null metadata leaves artist, album and year as empty strings rather than null, so
            // the dialog always has text to show.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio275056.prepareTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio275056.resetTrackInfoFlags(owner);
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
