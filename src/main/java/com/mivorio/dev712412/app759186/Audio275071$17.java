package com.mivorio.dev712412.app759186;

final class Audio275071$17 implements TrackMetadataListener {
	Audio275071$17(Audio275071 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata bn1)
    {
        // Dialog 3 is closed and the pending request stopped before dialog 2 is shown with the
        // result.
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        // A null bn1 leaves artist, album and genre as empty strings rather than null.
        if(bn1 != null)
        {
            owner.trackInfoArtist = bn1.artist;
            owner.trackInfoAlbum = bn1.album;
            owner.trackInfoGenre = bn1.genre;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        owner.buildTrackInfoText();
        owner.trackInfoAvailable = true;
        com.mivorio.dev712412.app759186.Audio275071.resetTrackInfoState(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

	final Audio275071 owner;
	final AudioItem item;
}
