package com.pritetix.mihrajanatecha3if;

import android.widget.Toast;

final class Audio171503$19 implements Runnable {
    final Audio171503 activity;
    Audio171503$19(Audio171503 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
