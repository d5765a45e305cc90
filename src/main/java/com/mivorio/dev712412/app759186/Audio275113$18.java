/*
 * Shows the same track-info dialog as a metadata result would, but with only the item's title and
 * description filled and every other field blank. The event is logged as an AssetFileDescriptor
 * error.
 */
package com.mivorio.dev712412.app759186;

final class Audio275113$18
        implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio275113.access$4900(owner);
        Audio275113.access$5200(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio275113.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio275113 owner;
    final AudioItem item;

    Audio275113$18(Audio275113 audio275113, AudioItem audioitem)
    {
        owner = audio275113;
        item = audioitem;
    }
}
