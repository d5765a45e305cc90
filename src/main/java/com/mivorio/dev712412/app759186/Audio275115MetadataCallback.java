/*
 * Shows fetched track metadata for one audio item in the track-info dialog: it closes dialog 3,
 * clears old info, takes title and description from the item and artist, album and genre from the
 * metadata, using empty strings when the metadata is null, then prepares and shows dialog 2 and
 * logs an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275115MetadataCallback implements MetadataCallback {
	final AudioItem item;
	final Audio275115 outer;

	Audio275115MetadataCallback(Audio275115 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		outer.removeDialog(3);
		Audio275115.clearTrackInfo(outer);
		outer.infoTitle = item.title;
		if (metadata != null)
		{
			outer.infoArtist = metadata.artist;
			outer.infoAlbum = metadata.album;
			outer.infoGenre = metadata.genre;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoShoutcast = "";
    	outer.infoDescription = item.description;
    	Audio275115.updateTrackInfoViews(outer);
    	
    	outer.trackInfoVisible = true;
    	Audio275115.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
