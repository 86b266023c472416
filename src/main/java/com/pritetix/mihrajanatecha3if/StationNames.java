package com.pritetix.mihrajanatecha3if;

import android.content.Context;

/** The station names the app shares when a track gives no text of its own. */
public final class StationNames {

    private StationNames() {
    }

    /** The name at the index, or the first when the index names none. */
    public static String getName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.station_names);
        return index >= 0 && index < names.length ? names[index] : names[0];
    }

    public static int getDefaultIndex(Context context) {
        return 0;
    }
}
