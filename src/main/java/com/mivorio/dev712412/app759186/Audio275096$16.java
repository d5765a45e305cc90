/*
 * Receives metadata-fetch results for one item, handing track info to the owner for display and
 * recording the URL when the error code is -3 or -1.
 */
package com.mivorio.dev712412.app759186;

final class Audio275096$16 implements MetadataFetchTask.ResultListener {
  final Audio275096 owner;
  final AudioItem item;
  
  Audio275096$16(Audio275096 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.showTrackInfo(item, trackInfo);
  }

  @Override
  public final void onError(String url, int statusCode) {
    if (statusCode == -3 || statusCode == -1)
      owner.lastBadTrackInfoUrl = url;
  }
}
