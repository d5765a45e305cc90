/*
 * Runnable for the failure path: it closes dialog 3, fills an Audio275110's track info with only
 * the item's title and description, clears artist, album, genre and comment, and shows dialog 2.
 */
package com.mivorio.dev712412.app759186;

final class
        Audio275110$18 implements Runnable
{

    Audio275110$18(Audio275110 audio, AudioItem item)
    {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void
	run()
	{
		audio.removeDialog(3);
		Audio275110.access$4900(audio);
		Audio275110.access$5200(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoGenre = "";
		audio.trackInfoComment = "";
		audio.trackInfoDescription = item.description;
		Audio275110.access$4700(audio);
		audio.trackInfoReady = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
	final Audio275110
	audio;
	final AudioItem
	item;
}
