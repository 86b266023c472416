package com.pritetix.mihrajanatecha3if;

import android.widget.Toast;

final class Audio171510$19 implements Runnable {

  final Audio171510 this$0;

  Audio171510$19(Audio171510 audio) {
    this$0 = audio;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG; dialog 3 is dismissed first.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
