/*
 * Fills the owner's track-info fields from the item and the metadata result, using blanks when
 * metadata is null, then shows the track-info dialog and logs an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class TrackInfoMetadataCallback implements MetadataCallback
{
	final Audio275075 owner;
	final AudioItem item;

	TrackInfoMetadataCallback(final Audio275075 audio275075, final AudioItem item)
	{
		owner = audio275075;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata mediaMetadata)
	{
		owner.removeDialog('\003');
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (mediaMetadata != null)
		{
			owner.trackInfoArtist = mediaMetadata.artist;
			owner.trackInfoAlbum = mediaMetadata.album;
			owner.trackInfoYear = mediaMetadata.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All fields are assigned first so the refresh shows the new values.
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog((byte)2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
