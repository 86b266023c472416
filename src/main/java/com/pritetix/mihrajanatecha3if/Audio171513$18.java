package com.pritetix.mihrajanatecha3if;

final class Audio171513$18 implements Runnable {

	final Audio171513 this$0;
	final AudioItem val$item;

	Audio171513$18(Audio171513 audio, AudioItem item) {
		this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.hideRefreshProgress();
		// Here the view refresh runs before the fields are filled; every field except title and
		// description ends up empty.
		this$0.refreshTrackInfoView();
		this$0.trackInfoTitle = this.val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$item.description;
		this$0.updateTrackInfoFields();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
