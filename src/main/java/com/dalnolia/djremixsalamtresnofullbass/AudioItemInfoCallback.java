/*
 * Receives the TrackInfo looked up for one AudioItem and shows it in the owner's info dialog,
 * replacing dialog 3 with dialog 2. The title and URL come from the item; artist, album and genre
 * come from the result.
 */
package com.dalnolia.djremixsalamtresnofullbass;

final class AudioItemInfoCallback
  implements TrackInfoCallback
{
  final AudioItem item;
  final Audioplayer_1607559353_228f0e4c58 owner;
  
  AudioItemInfoCallback(Audioplayer_1607559353_228f0e4c58 player, AudioItem audioItem)
  {
    this.owner = player;
    this.item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.infoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and genre set to empty strings.
    if (info != null)
    {
      this.owner.infoArtist = info.artist;
      this.owner.infoAlbum = info.album;
      this.owner.infoGenre = info.genre;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    }
    this.owner.infoComment = "";
    this.owner.infoUrl = this.item.url;
    this.owner.refreshTrackInfo();
    this.owner.showingInfo = true;
    // Here prepareInfoDialog runs after the fields are set and refreshed, just before
    // showDialog(2).
    this.owner.prepareInfoDialog();
    this.owner.showDialog(2);
  }
}
