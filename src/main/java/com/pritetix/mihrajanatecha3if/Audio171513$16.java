package com.pritetix.mihrajanatecha3if;

final class Audio171513$16 implements MediaLookup.MediaLookupListener {

	final Audio171513 this$0;
	final AudioItem val$item;

	Audio171513$16(Audio171513 audio, AudioItem item) {
		this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onResult(MediaResult mediaResult) {
		this$0.showTrackInfo(this.val$item, mediaResult);
	}

	@Override
	public final void onStatus(String html, int code) {
		// Only status codes -3 and -1 store the returned HTML; every other code is ignored.
		switch(code) {
			case -3:
			case -1: {
				this$0.lastHtml = html;
				break;
			}
		}
	}
}
