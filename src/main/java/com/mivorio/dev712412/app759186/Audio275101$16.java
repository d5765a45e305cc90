/*
 * Passes metadata results for one item to the activity's showTrackInfo. On error, statuses -3 and
 * -1 keep the description in lastBadHtml, and every other status is ignored.
 */
package com.mivorio.dev712412.app759186;

final class Audio275101$16 implements ITunesTrackMetadataLoader.ResultListener {

    final Audio275101 audio;
    final AudioItem item;

    Audio275101$16(Audio275101 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        audio.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(String description, int status) {
        switch (status) {
            case -3:
            case -1:
                audio.lastBadHtml = description;
                break;
        }
    }

}
