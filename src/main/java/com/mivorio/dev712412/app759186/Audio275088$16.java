/*
 * Receives metadata fetch results for one AudioItem and passes them with that item to Audio275088
 * through access$3100; bad HTML is recorded in lastBadHtml.
 */
package com.mivorio.dev712412.app759186;

final class Audio275088$16
  implements MetadataFetchTask.ResultListener
{
  final Audio275088 this$0;
  final AudioItem item;

  Audio275088$16(Audio275088 this$0, AudioItem item)
  {
    this.this$0 = this$0;
    this.item = item;
  }

  @Override
  public final void onResult(FetchedTrackMetadata results)
  {
    Audio275088.access$3100(this$0, item, results);
  }

  @Override
  public final void onBadHtml(String badHtml, int badHtmlSize)
  {
    // Only size codes -1 and -3 are recorded; any other code leaves lastBadHtml unchanged.
    switch (badHtmlSize)
    {
      case -1:
      case -3:
        this$0.lastBadHtml = badHtml;
        break;
    }
  }
}
