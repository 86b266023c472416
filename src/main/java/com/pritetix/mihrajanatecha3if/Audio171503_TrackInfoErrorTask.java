/*
 * A Runnable bound to one Audio171503 screen: it closes that screen's getting-track-info dialog,
 * then shows a long unable-to-get-track-info toast.
 */
package com.pritetix.mihrajanatecha3if;

import android.widget.Toast;

final class Audio171503_TrackInfoErrorTask implements Runnable {
    final Audio171503 activity;
    Audio171503_TrackInfoErrorTask(Audio171503 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog discards the managed dialog, so a later showDialog builds it anew.
        this.activity.removeDialog(Audio171503.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
