/*
 * Runnable that opens the owner's info dialog for an AudioItem, closing dialog 3 first and showing
 * dialog 2, with only the item's title and URL filled in.
 */
package com.dalnolia.djremixsalamtresnofullbass;

final class AudioItemDialogRunnable
  implements Runnable
{
  final AudioItem item;
  final Audioplayer_1607559353_228f0e4c58 owner;
  
  AudioItemDialogRunnable(Audioplayer_1607559353_228f0e4c58 player, AudioItem audioItem)
  {
    this.owner = player;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.prepareInfoDialog();
    // No looked-up track data is used here: artist, album, genre and comment stay empty, and the
    // item supplies the rest.
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoUrl = this.item.url;
    this.owner.refreshTrackInfo();
    this.owner.showingInfo = true;
    this.owner.showDialog(2);
  }
}
