package com.mivorio.dev712412.app759186;

/**
 * This listener holds the outer Audio275069 and the item whose metadata was requested.
 */
final class Audio275069$16 implements MetadataFetcher.Listener {

    final Audio275069 this$0;

    final AudioItem val$audioItem;

    Audio275069$16(Audio275069 audio275069, AudioItem audioitem) {
        this.this$0 = audio275069;
        this.val$audioItem = audioitem;
    }

    @Override
    public final void onResult(MetadataResult metadataresult) {
        this.this$0.showTrackInfo(val$audioItem, metadataresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the URL in lastBadUrl. Other error codes are ignored.
        switch (i) {
            case -3: 
            case -1: 
                this.this$0.lastBadUrl = s;
                break;
        }
    }

}
