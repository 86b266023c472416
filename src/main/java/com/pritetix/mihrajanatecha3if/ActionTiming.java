/*
 * Holds four distinct int codes, 0 through 3, as constants of a class that can't be instantiated.
 */
package com.pritetix.mihrajanatecha3if;

/** When an interstitial's pending action runs. */
public final class ActionTiming {

    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_CLOSE = 2;
    public static final int ON_CLOSE_OR_FAIL = 3;

    private ActionTiming() {
    }
}
