/*
 * Fills the owner's track-info fields when metadata for one AudioItem arrives, then shows dialog 2
 * and logs an analytics event; the title and description come from the item.
 */
package com.mivorio.dev712412.app759186;

final class Audio275085$17 implements MetadataCallback
{
	final Audio275085 owner;
	final AudioItem item;

	Audio275085$17(Audio275085 arg, AudioItem arg1)
	{
		super();
		owner = arg;
		item = arg1;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata)
	{
		owner.removeDialog(3);
		Audio275085.access$4900(owner);
		owner.trackTitle = item.title;
		// With null metadata, artist, album and year are blanked rather than left at earlier
		// values.
		if (trackMetadata != null)
		{
			owner.trackArtist = trackMetadata.artist;
			owner.trackAlbum = trackMetadata.album;
			owner.trackYear = trackMetadata.year;
		} else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio275085.access$4700(owner);
		owner.showingTrackInfo = true;
		Audio275085.access$5200(owner);
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
