/*
 * Shows the track info dialog with only the item's name and description, blanking the other
 * fields, and logs the event under an AssetFileDescriptor error label.
 */
package com.mivorio.dev712412.app759186;

final class Audio275083$18 implements Runnable
{
    final Audio275083 audio;
    final AudioItem item;

    Audio275083$18(Audio275083 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Here the dialog is prepared before the fields are filled; updateTrackInfoViews below
        // then pushes the new values to the views.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.name;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
