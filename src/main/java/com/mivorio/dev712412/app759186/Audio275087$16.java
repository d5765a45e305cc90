/*
 * Carries the outcome of a metadata fetch for one AudioItem back to the Audio275087 it was built
 * with.
 */
package com.mivorio.dev712412.app759186;

final class Audio275087$16
  implements MetadataFetchTask.ResultListener
{
  final Audio275087 this$0;
  final AudioItem item;

  Audio275087$16(Audio275087 paramAudio275087, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio275087;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadataFetched(TrackMetadata2 paramTrackMetadata2)
  {
    Audio275087.access$3100(this.this$0, this.item, paramTrackMetadata2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Codes -1 and -3 store the message in metadataError, -3 by falling out of the switch; -2 and
    // any other code leave it unchanged.
    switch (paramInt)
    {
    default:
      return;
    case -1:
      this.this$0.metadataError = paramString;
      return;
    case -2:
      return;
    case -3:
    }
    this.this$0.metadataError = paramString;
  }
}
