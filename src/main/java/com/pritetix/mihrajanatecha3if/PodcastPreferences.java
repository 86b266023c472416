package com.pritetix.mihrajanatecha3if;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player type set under "player_type"; STREAM when none is set. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
