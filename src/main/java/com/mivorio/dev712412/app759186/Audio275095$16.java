/*
 * Passes a track-info lookup result for one AudioItem to the Audio275095 activity: onResult shows
 * the metadata, while onError keeps the returned HTML only for status -3 or -1.
 */
package com.mivorio.dev712412.app759186;

final class Audio275095$16 implements LoaderCallbacks.ResultListener {
    final Audio275095 activity;

    final AudioItem item;

    Audio275095$16(Audio275095 audio275095, AudioItem pAudioItem) {
        super();
        this.activity = audio275095;
        this.item = pAudioItem;
    }

    @Override
    public final void onError(String pHtml, int pStatus) {
        if (pStatus != -3 && pStatus != -1) {
            return;
        }
        this.activity.lastBadHtml = pHtml;
    }

    @Override
    public final void onResult(TrackMetadata2 pMetadata) {
        this.activity.showTrackInfo(this.item, pMetadata);
    }
}
