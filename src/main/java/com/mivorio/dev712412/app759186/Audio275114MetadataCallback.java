/*
 * Fills the owner's track-info fields for one audio item from a metadata result, then shows the
 * track-info dialog and logs an analytics event. Fields are set and views updated before the
 * dialog is prepared and shown.
 */
package com.mivorio.dev712412.app759186;

final class Audio275114MetadataCallback
	implements MetadataCallback
{
	final Audio275114 owner;
	
	final AudioItem item;
	
	Audio275114MetadataCallback(Audio275114 owner, AudioItem item)
	{
	    this.owner = owner;
	    this.item = item;
	}
  
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
	    owner.removeDialog(3);
	    Audio275114.clearTrackInfo(owner);
	    owner.trackTitle = item.title;
	    // Null metadata blanks artist, album and year; the title and description still come from
	    // the item.
	    if (metadata != null)
	    {
	    	owner.trackArtist = metadata.artist;
	    	owner.trackAlbum = metadata.album;
	    	owner.trackYear = metadata.year;
	    }
	    else
	    {
	    	owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
	    }
	    owner.trackStation = "";
	    owner.trackDescription = item.description;
	    Audio275114.updateTrackInfoViews(owner);
	    owner.trackInfoShowing = true;
	    Audio275114.prepareTrackInfoDialog(owner);
	    owner.showDialog(2);
	    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
