/*
 * Falls back to a basic track info dialog for one item: removes dialog 3, resets track info state,
 * fills only title and description from the item with other fields blank, shows dialog 2 and logs
 * an analytics event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275052$18
    implements Runnable
{

    Audio275052$18(Audio275052 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfoState();
        audio.updateTrackInfoPanel();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio275052 audio;
    final AudioItem item;
}
