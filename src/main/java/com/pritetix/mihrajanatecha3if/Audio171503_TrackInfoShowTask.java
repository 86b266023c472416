/*
 * Shows the track info dialog with only the item's title and description, and blanks the artist,
 * album, year and shoutcast fields.
 */
package com.pritetix.mihrajanatecha3if;

final class Audio171503_TrackInfoShowTask implements Runnable {
    final Audio171503 activity;
    final AudioItem item;
    Audio171503_TrackInfoShowTask(Audio171503 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio171503.DIALOG_GETTING_TRACK_INFO);
        Audio171503.prepareTrackInfo(this.activity);
        // The UI is refreshed here before the info fields are filled, unlike in the lookup
        // callback.
        Audio171503.refreshTrackInfoUi(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        Audio171503.updateInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio171503.DIALOG_TRACK_INFO);
    }
}
