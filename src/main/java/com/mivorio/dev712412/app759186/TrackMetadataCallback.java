/*
 * When metadata is ready, swaps dialog 3 for the track-info dialog 2. It fills artist, album and
 * year from the metadata, or blanks them if it is null, and always takes the title and description
 * from the item. It then pauses scrolling, marks the info as showing, installs the dialog handler
 * and logs a MediaMetadata analytics event.
 */
package com.mivorio.dev712412.app759186;

final class TrackMetadataCallback implements MetadataCallback
{
	final Audio275084 audio;
    final AudioItem item;
	
	TrackMetadataCallback(final Audio275084 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataReady(TrackMetadata metadata)
    {
		audio.removeDialog(3);
		audio.createDialog();
		audio.trackTitle = item.title;
    	if (metadata != null)
    	{
    		audio.trackArtist = metadata.artist;
    		audio.trackAlbum = metadata.album;
    		audio.trackYear = metadata.year;
    	}
    	else
    	{
    		audio.trackArtist = "";
    		audio.trackAlbum = "";
    		audio.trackYear = "";
    	}
        audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.pauseTrackInfoScrolling();
        audio.showingTrackInfo = true;
        audio.setTrackInfoDialogHandler();
    	audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
