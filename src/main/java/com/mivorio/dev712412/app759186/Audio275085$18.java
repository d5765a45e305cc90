/*
 * Shows the same track-info dialog as the metadata path, with only the title and description taken
 * from the item and every other field blanked, and logs the event under an error label.
 */
package com.mivorio.dev712412.app759186;

final class Audio275085$18 implements Runnable
{
	final Audio275085 owner;
	final AudioItem item;

	Audio275085$18(Audio275085 arg, AudioItem arg1)
	{
		super();
		owner = arg;
		item = arg1;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio275085.access$4900(owner);
		Audio275085.access$5200(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio275085.access$4700(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
