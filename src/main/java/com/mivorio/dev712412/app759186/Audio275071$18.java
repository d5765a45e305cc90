/*
 * Shows the track-info dialog for an item with only its title and description filled in, after
 * removing dialog 3, cancelling any pending track-info request and resetting the state, then logs
 * an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275071$18 implements Runnable {
	Audio275071$18(Audio275071 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        com.mivorio.dev712412.app759186.Audio275071.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        owner.buildTrackInfoText();
        owner.trackInfoAvailable = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

	final Audio275071 owner;
	final AudioItem item;
}
