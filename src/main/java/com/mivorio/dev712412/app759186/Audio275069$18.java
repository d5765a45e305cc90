package com.mivorio.dev712412.app759186;

final class Audio275069$18 implements java.lang.Runnable {

    final Audio275069 this$0;

    final AudioItem val$audioItem;

    Audio275069$18(Audio275069 audio275069, AudioItem audioitem) {
        this.this$0 = audio275069;
        this.val$audioItem = audioitem;
    }

    @Override
    public final void run() {
        // Unlike the metadata path, the dialog is reset before the fields are filled.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.resetTrackInfoDialog();
        // Only the item's title and description are shown; all other fields are blanked.
        this.this$0.trackInfoTitle = val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$audioItem.description;
        this.this$0.refreshTrackInfo();
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
