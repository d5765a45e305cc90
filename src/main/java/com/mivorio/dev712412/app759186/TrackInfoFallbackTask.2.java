package com.mivorio.dev712412.app759186;

final class TrackInfoFallbackTask implements Runnable {
	
	final Audio275086 owner;
	final AudioItem item;

	TrackInfoFallbackTask(final Audio275086 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio275086.access$4900(owner);
		Audio275086.access$5200(owner);
   		owner.trackInfoTitle = item.title;
   		owner.trackInfoArtist = "";
   		owner.trackInfoAlbum = "";
   		owner.trackInfoYear = "";
   		owner.trackInfoGenre = "";
   		owner.trackInfoDescription = item.description;
   		Audio275086.access$4700(owner);
   		owner.trackInfoReady = true;
       	owner.showDialog(2);
       	Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
