package com.pritetix.mihrajanatecha3if;

final class Audio171510$16 implements MediaLookup.MediaLookupListener {

  final Audio171510 this$0;
  final AudioItem val$item;

  Audio171510$16(Audio171510 audio, AudioItem item) {
    this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onResult(MediaResult mediaResult) {
    this$0.showTrackInfo(this.val$item, mediaResult);
  }

  @Override
  public final void onStatus(String html, int code) {
    // Only status codes -3 and -1 store the returned HTML on the activity; every other code is
    // ignored.
    switch(code) {
      case -3: 
      case -1: {
        this$0.lastHtml = html;
        break;
      }
    }
  }
}
