package com.pritetix.mihrajanatecha3if;

final class Audio171513$17 implements TrackInfoCallback {

	final Audio171513 this$0;
	final AudioItem val$item;

	Audio171513$17(Audio171513 audio, AudioItem item) {
		this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.hideRefreshProgress();
		// Title and description always come from the item; artist, album and year are empty when
		// trackInfo is null.
		this$0.trackInfoTitle = this.val$item.title;
		if(trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$item.description;
		this$0.updateTrackInfoFields();
		this$0.showingTrackInfo = true;
		this$0.refreshTrackInfoView();
		// Dialog 2 opens only after every field is filled.
		this$0.showDialog(2);
	}
}
