/*
 * Removes dialog 3, fills the owner's track-info fields and shows dialog 2 when metadata arrives.
 * The title and description always come from the item; artist, album and year come from the
 * metadata, or are empty strings when it is null. The Shoutcast field is always cleared, and
 * showingTrackInfo is set before the dialog is prepared.
 */
package com.mivorio.dev712412.app759186;

final class Audio275107MetadataCallback implements MetadataCallback
{

  final Audio275107 owner;
  final AudioItem item;

  Audio275107MetadataCallback(Audio275107 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    owner.removeDialog(3);
    owner.clearTrackInfoFields();
    owner.trackInfoTitle = item.title;
    if (metadata != null)
    {
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoLayout();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
