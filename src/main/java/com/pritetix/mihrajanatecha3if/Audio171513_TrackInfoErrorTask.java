/*
 * A Runnable bound to one Audio171513 screen: it removes that screen's AUDIO_FETCH_INFO_DIALOG,
 * then shows a long toast saying the track info could not be fetched.
 */
package com.pritetix.mihrajanatecha3if;

import android.widget.Toast;

final class Audio171513_TrackInfoErrorTask implements Runnable {

	final Audio171513 activity;

	Audio171513_TrackInfoErrorTask(Audio171513 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio171513.AUDIO_FETCH_INFO_DIALOG);
		// Dialog 3 is dismissed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
