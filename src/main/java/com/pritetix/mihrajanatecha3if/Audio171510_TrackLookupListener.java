/*
 * Forwards a media lookup's callbacks to the activity, showing each result as track info for the
 * item given at construction.
 */
package com.pritetix.mihrajanatecha3if;

final class Audio171510_TrackLookupListener implements MediaLookup.MediaLookupListener {

  final Audio171510 activity;
  final AudioItem item;

  Audio171510_TrackLookupListener(Audio171510 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(MediaResult mediaResult) {
    activity.showTrackInfo(this.item, mediaResult);
  }

  @Override
  public final void onStatus(String html, int code) {
    // Only codes -3 and -1 store the HTML in the activity's lastHtml; any other code is ignored.
    switch(code) {
      case -3: 
      case -1: {
        activity.lastHtml = html;
        break;
      }
    }
  }
}
