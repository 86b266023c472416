/*
 * Swaps the fetch dialog for the info dialog for one item without any tag lookup: title and
 * description come from the item, and artist, album, year and shoutcast are blanked so no earlier
 * track's values remain.
 */
package com.pritetix.mihrajanatecha3if;

final class Audio171513_TrackInfoShowTask implements Runnable {

	final Audio171513 activity;
	final AudioItem item;

	Audio171513_TrackInfoShowTask(Audio171513 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio171513.AUDIO_FETCH_INFO_DIALOG);
		activity.hideRefreshProgress();
		activity.refreshTrackInfoView();
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.updateTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio171513.AUDIO_INFO_DIALOG);
	}
}
