/*
 * Hands a fetched metadata result to the owner's showTrackInfo together with the item this
 * listener was built for. An error only sets the owner's errorText for the empty-HTML or bad-HTML
 * codes; any other code is dropped.
 */
package com.mivorio.dev712412.app759186;

final class Audio275068ResultListener implements MetadataFetchTask.ResultListener {
    final Audio275068 owner;
    final AudioItem item;

    Audio275068ResultListener(Audio275068 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata2 metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        if (errorCode == MetadataFetchTask.ERROR_EMPTY_HTML || errorCode == MetadataFetchTask.ERROR_BAD_HTML) {
            this.owner.errorText = errorMessage;
        }
    }
}
