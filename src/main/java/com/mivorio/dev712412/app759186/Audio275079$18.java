/*
 * Runnable that removes dialog 3, fills the outer's track-info fields from the AudioItem's title
 * and description alone with the other fields blank, then shows dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev712412.app759186;

final class Audio275079$18
   implements Runnable
{
   Audio275079$18(final Audio275079 this$0, final AudioItem audioItem)
   {
	   super();
      this.outer = this$0;
      this.item = audioItem;
   }

   @Override
   public final void run()
   {
      this.outer.removeDialog(3);
      Audio275079.access$4900(this.outer);
      Audio275079.access$5200(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoGenre = "";
      this.outer.trackInfoComment = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio275079.access$4700(this.outer);
      // Set after all fields are filled and just before showDialog(2).
      this.outer.trackInfoReady = true;
      this.outer.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
   
	final Audio275079 outer;
    final AudioItem item;
}
