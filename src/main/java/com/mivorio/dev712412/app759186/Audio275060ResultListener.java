/*
 * Receives the outcome of a MetadataFetchTask for one AudioItem and passes it on to Audio275060.
 * Successful results go to onTrackMetadataLoaded together with the item, and some error messages
 * are stored for display.
 */
package com.mivorio.dev712412.app759186;

final class Audio275060ResultListener implements MetadataFetchTask.ResultListener {
        final Audio275060 audio;
        final AudioItem item;

        Audio275060ResultListener(Audio275060 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override // com.mivorio.dev712412.app759186.MetadataFetchTask.ResultListener
        public final void onError(String message, int errorCode) {
            // Only the empty-HTML and bad-HTML codes store their message in trackInfoError; any
            // other code is dropped and leaves the earlier error text unchanged.
            switch (errorCode) {
                case MetadataFetchTask.ERROR_EMPTY_HTML:
                case MetadataFetchTask.ERROR_BAD_HTML:
                    this.audio.trackInfoError = message;
                    return;
                default:
                    return;
            }
        }

        @Override // com.mivorio.dev712412.app759186.MetadataFetchTask.ResultListener
        public final void onResult(TrackMetadata2 trackMetadata) {
            this.audio.onTrackMetadataLoaded(this.item, trackMetadata);
        }
    }
