/*
 * Fills the activity's track-info fields for one item once a tag loader answers, then swaps the
 * fetch dialog for the info dialog; title and description always come from the item.
 */
package com.pritetix.mihrajanatecha3if;

final class Audio171513_TrackInfoReceiver implements TrackInfoCallback {

	final Audio171513 activity;
	final AudioItem item;

	Audio171513_TrackInfoReceiver(Audio171513 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio171513.AUDIO_FETCH_INFO_DIALOG);
		activity.hideRefreshProgress();
		activity.trackInfoTitle = this.item.title;
		// Null means no artist, album or year tag, or an unreadable file; blanks replace the
		// previous track's values.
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
		activity.showDialog(Audio171513.AUDIO_INFO_DIALOG);
	}
}
