/*
 * Receives a track lookup result and shows it in the activity's track info dialog. It removes the
 * progress dialog, fills the activity's info fields from the result, or with blanks when the
 * result is null, takes the title and description from the item, then refreshes the views and
 * opens the dialog.
 */
package com.pritetix.mihrajanatecha3if;

final class Audio171503_TrackInfoReceiver implements TrackInfoCallback {
    final Audio171503 activity;
    final AudioItem item;
    Audio171503_TrackInfoReceiver(Audio171503 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.activity.removeDialog(Audio171503.DIALOG_GETTING_TRACK_INFO);
        Audio171503.prepareTrackInfo(this.activity);
        this.activity.infoTitle = this.item.title;
        TrackInfo trackInfo;
        if (result != null) {
            trackInfo = result;
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }

        // Shoutcast info is always blanked here, whatever the result holds.
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        Audio171503.updateInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        // The UI is refreshed after the fields are set and showingTrackInfo is true.
        Audio171503.refreshTrackInfoUi(this.activity);
        this.activity.showDialog(Audio171503.DIALOG_TRACK_INFO);
    }
}
