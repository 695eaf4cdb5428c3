/*
 * Passes stream info loading results for one AudioItem to the owner: a loaded result goes to
 * handleStreamInfo together with the item.
 */
package com.dalnolia.djremixsalamtresnofullbass;

final class AudioItemLoadListener
  implements StreamInfoLoader.Listener
{
  final AudioItem item;
  final Audioplayer_1607559353_228f0e4c58 owner;
  
  AudioItemLoadListener(Audioplayer_1607559353_228f0e4c58 player, AudioItem audioItem)
  {
    this.owner = player;
    this.item = audioItem;
  }
  
  @Override
  public final void onLoaded(StreamInfo info)
  {
    this.owner.handleStreamInfo(this.item, info);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message in errorMessage; any other code is ignored.
    if ((code == -3) || (code == -1)) {
      this.owner.errorMessage = message;
    }
  }
}
