/*
 * Run on the outer activity, it removes dialog 3, fills that activity's track-info fields from the
 * item alone, shows dialog 2 and logs an AssetFileDescriptor error event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275091ShowInfoTask
	implements Runnable
{
	final AudioItem item;
	final Audio275091 outer;
	
	Audio275091ShowInfoTask(Audio275091 audio, AudioItem audioItem)
	{
		this.outer = audio;
		this.item = audioItem;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audio275091.clearTrackInfo(this.outer);
		Audio275091.prepareTrackInfoDialog(this.outer);
		this.outer.infoTitle = this.item.title;
		// Only title and location come from the item; these four fields are blanked so an earlier
		// track's values don't remain.
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoLocation = this.item.uri;
		Audio275091.updateTrackInfoViews(this.outer);
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
