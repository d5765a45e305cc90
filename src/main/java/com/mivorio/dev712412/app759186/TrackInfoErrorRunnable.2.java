package com.mivorio.dev712412.app759186;

/**
 * Same fields as TrackInfoCallback, but artist, album and year are always empty. Here access$5200
 * runs before the fields are set.
 */
final class TrackInfoErrorRunnable
    implements Runnable
{
    final Audio275073 this$0;
    final AudioItem val$item;

    TrackInfoErrorRunnable(Audio275073 audio275073, AudioItem audioitem)
    {
        this$0 = audio275073;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio275073.access$4900(this$0);
        Audio275073.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio275073.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
