/*
 * A Runnable that replaces dialog 3 with the track-info dialog 2 and shows only the item's title
 * and description, blanking artist, album, year and the stream field. It pauses info scrolling,
 * marks the info as showing and logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev712412.app759186;

final class TrackInfoFallback implements Runnable
{
    final Audio275084 audio;
    final AudioItem item;
	
	TrackInfoFallback(final Audio275084 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void run()
    {
		audio.removeDialog(3);
		audio.createDialog();
		audio.setTrackInfoDialogHandler();
    	audio.trackTitle = item.title;
    	audio.trackArtist = "";
    	audio.trackAlbum = "";
    	audio.trackYear = "";
        audio.trackShoutcast = "";
    	audio.trackDescription = item.description;
    	audio.pauseTrackInfoScrolling();
    	audio.showingTrackInfo = true;
    	audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
