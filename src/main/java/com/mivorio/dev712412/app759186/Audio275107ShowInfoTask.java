/*
 * Closes waiting dialog 3, then opens track info dialog 2 holding only the item's title and
 * description, with the metadata fields left empty.
 */
package com.mivorio.dev712412.app759186;

final class Audio275107ShowInfoTask implements Runnable
{

  final Audio275107 owner;
  final AudioItem item;

  Audio275107ShowInfoTask(Audio275107 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.clearTrackInfoFields();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    // Each metadata field is set to an empty string, so no text from an earlier track stays in the
    // dialog.
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoLayout();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    // The analytics label separates this path from the metadata path.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
