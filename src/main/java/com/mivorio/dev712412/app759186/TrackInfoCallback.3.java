package com.mivorio.dev712412.app759186;

final class TrackInfoCallback implements TrackInfoReceiver {
	
	final Audio275086 owner;
	final AudioItem item;

	TrackInfoCallback(final Audio275086 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    
   	@Override
   	public final void onTrackInfo(final TrackInfo trackInfo) {
   		owner.removeDialog(3);
   		Audio275086.access$4900(owner);
   		owner.trackInfoTitle = item.title;
   		if (trackInfo != null) {
   			owner.trackInfoArtist = trackInfo.artist;
   			owner.trackInfoAlbum = trackInfo.album;
   			owner.trackInfoYear = trackInfo.year;
   		} else {
   			owner.trackInfoArtist = "";
   	   		owner.trackInfoAlbum = "";
   	   		owner.trackInfoYear = "";   			
   		}
   		owner.trackInfoGenre = "";
   		owner.trackInfoDescription = item.description;

   		Audio275086.access$4700(owner);
   		// Set before showDialog(2), so the dialog finds its fields already filled.
   		owner.trackInfoReady = true;
   		Audio275086.access$5200(owner);
       	owner.showDialog(2);
       	Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
