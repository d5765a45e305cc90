/*
 * Callback that fills an Audio275110's track-info fields from the AudioItem and a loaded
 * TrackMetadata, then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev712412.app759186;

final class
        Audio275110$17 implements MetadataCallback
{

    Audio275110$17(Audio275110 audio, AudioItem item)
    {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void
	onMetadataLoaded(TrackMetadata metadata)
	{
		audio.removeDialog(3);
		Audio275110.access$4900(audio);
		audio.trackInfoTitle = item.title;
		// With null metadata, artist, album and genre become empty strings, while title and
		// description still come from the item.
		if(metadata != null)
		{
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoGenre = metadata.genre;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoGenre = "";
		}
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		Audio275110.access$4700(audio);
		audio.trackInfoReady = true;
		Audio275110.access$5200(audio);
		audio.showDialog(2);
		// The "MediaMetadata" label tells this path apart from the "Error (AssetFileDescriptor)"
		// path.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
	final Audio275110
	audio;
	final AudioItem
	item;
}
