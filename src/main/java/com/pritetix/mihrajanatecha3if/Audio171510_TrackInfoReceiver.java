/*
 * Fills the activity's track-info fields for one item once a tag loader answers, then shows the
 * info dialog; title and description always come from the item.
 */
package com.pritetix.mihrajanatecha3if;

final class Audio171510_TrackInfoReceiver implements TrackInfoCallback {

  final Audio171510 activity;
  final AudioItem item;

  Audio171510_TrackInfoReceiver(Audio171510 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.hideRefreshProgress();
    activity.trackInfoTitle = this.item.title;
    // Null means no artist, album or year tag, or an unreadable file; blanks replace the previous
    // track's values.
    if(trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.item.description;
    activity.updateTrackInfoFields();
    activity.showingTrackInfo = true;
    activity.refreshTrackInfoView();
    activity.showDialog(2);
  }
}
