/*
 * Shows the track-info dialog for one item using only its title and description, with all other
 * fields blank, and logs the event under an error label. Unlike the metadata callback, it prepares
 * the dialog before it sets the fields.
 */
package com.mivorio.dev712412.app759186;

final class Audio275114ShowInfoTask
	implements Runnable
{
	final Audio275114 owner;
	
	final AudioItem item;
	  
	Audio275114ShowInfoTask(Audio275114 owner, AudioItem item)
	{
	    this.owner = owner;
	    this.item = item;
	}
  
	@Override
	public final void run()
	{
	    owner.removeDialog(3);
	    Audio275114.clearTrackInfo(owner);
	    Audio275114.prepareTrackInfoDialog(owner);
	    owner.trackTitle = item.title;
	    owner.trackArtist = "";
	    owner.trackAlbum = "";
	    owner.trackYear = "";
	    owner.trackStation = "";
	    owner.trackDescription = item.description;
	    Audio275114.updateTrackInfoViews(owner);
	    owner.trackInfoShowing = true;
	    owner.showDialog(2);
	    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
