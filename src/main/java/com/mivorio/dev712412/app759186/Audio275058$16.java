package com.mivorio.dev712412.app759186;

final class Audio275058$16 implements LoaderCallbacks.ResultListener {
    final Audio275058 audio;
    final AudioItem item;

    Audio275058$16(Audio275058 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 metadata2) {
        audio.showTrackInfo(item, metadata2);
    }

    @Override
    public final void onStatusCode(String html, int code) {
        // Only status codes -1 and -3 keep the returned html; any other code is ignored.
        if ((code == -3) || (code == -1)) {
            audio.lastBadHtml = html;
        }
    }
}
