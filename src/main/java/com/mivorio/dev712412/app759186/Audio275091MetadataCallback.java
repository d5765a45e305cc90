/*
 * Fills the activity's track-info fields from a metadata result, using empty strings when the
 * result is null. It then refreshes the views, prepares the info dialog, replaces dialog 3 with
 * dialog 2 and logs an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275091MetadataCallback
	implements MetadataCallback
{
	final AudioItem item;
	final Audio275091 outer;
	
	Audio275091MetadataCallback(Audio275091 audio, AudioItem audioItem)
	{
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata result)
	{
		this.outer.removeDialog(3);
		// Comment and location never come from the result: the comment is always blanked and the
		// location is the item's URI.
		Audio275091.clearTrackInfo(this.outer);
		this.outer.infoTitle = this.item.title;
		if (result != null)
		{
			this.outer.infoArtist = result.artist;
			this.outer.infoAlbum = result.album;
			this.outer.infoGenre = result.genre;
		}
		else
		{
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		this.outer.infoComment = "";
		this.outer.infoLocation = this.item.uri;
		Audio275091.updateTrackInfoViews(this.outer);
		// Set only after every info field holds a value, and before the dialog is shown.
		this.outer.trackInfoReady = true;
		Audio275091.prepareTrackInfoDialog(this.outer);
		this.outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
