/*
 * Runnable that reports a failed track-info request on the owner: it removes the
 * DIALOG_GET_TRACK_INFO_PROGRESS dialog, then shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.pritetix.mihrajanatecha3if;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
                final Audio171516 owner;
                
                TrackInfoErrorTask(Audio171516 owner) {
                    this.owner = owner;
                }
                
                @Override
                public final void run() {
                    owner.removeDialog(Audio171516.DIALOG_GET_TRACK_INFO_PROGRESS);
                    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
            }
