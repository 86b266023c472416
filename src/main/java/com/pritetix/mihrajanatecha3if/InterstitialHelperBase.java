/*
 * Runs a caller's action around an interstitial, and the subclass's getState() picks when: before
 * showing, right after, or when the ad closes or fails. show() stores the action, and
 * runPendingAction() runs it at most once and then clears it, so whichever of show(), onFinished()
 * or onFailed() reaches it first consumes it. Each path also calls
 * AdManager.onInterstitialHandled(). One static receiver, managed by the static register and
 * unregister helpers, listens for audio service state broadcasts and can record the item that was
 * paused.
 */
package com.pritetix.mihrajanatecha3if;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static Context appContext;
    static boolean audioInterrupted;
    static boolean capturePausedItem;
    static AudioItem pausedItem;
    private Runnable pendingAction;
    /**
     * Null means no receiver is registered, and registerStateReceiver() checks this so at most one
     * receiver is ever registered.
     */
    private static AudioServiceReceiver stateReceiver = null;
    boolean enabled = true;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.pritetix.mihrajanatecha3if.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String stringExtra = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.STATE");
                // Enum.valueOf throws if the extra is missing or is not the exact name of a
                // PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Paused:
                        // Remember the item that was playing when playback paused, once per request
                        if (InterstitialHelperBase.capturePausedItem) {
                            InterstitialHelperBase.pausedItem = (AudioItem) intent.getParcelableExtra("com.pritetix.mihrajanatecha3if.extra.CURRENT_ITEM");
                            // Clearing the flag keeps later pauses from overwriting the stored
                            // item until the flag is set again.
                            InterstitialHelperBase.capturePausedItem = false;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }
    }

    protected void onBeforeShow(Activity activity) {
    }

    /** Returns one of the {@link ActionTiming} values telling when the pending action runs. */
    protected abstract int getState();

    protected abstract boolean isAvailableFor(Activity activity);

    protected abstract boolean isReady();

    protected abstract boolean isReadyFor(Activity activity);

    static void registerStateReceiver(Context context) {
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pritetix.mihrajanatecha3if.broadcast.STATE_CHANGED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e2) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e2.getMessage());
                e2.printStackTrace();
            }
            // Reset even when unregistering failed, so the next registerStateReceiver() call
            // creates and registers a fresh receiver.
            stateReceiver = null;
        }
    }

    /**
     * Returns whether the ad was ready for this activity. With BEFORE_SHOW and no ready ad, the
     * action runs at the first step and the second step finds it null, but
     * AdManager.onInterstitialHandled() is still called at both steps.
     */
    public final boolean show(Activity activity, Runnable runnable) {
        // Replaces any action still pending from an earlier call, so that earlier action never
        // runs.
        this.pendingAction = runnable;
        if (getState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }
        boolean ready = isReadyFor(activity);
        // Nothing was shown, or the action should run right after showing
        if (!ready || getState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }
        return ready;
    }

    private void runPendingAction() {
        // The null check makes repeated calls harmless after the action has run once.
        if (this.pendingAction != null) {
            this.pendingAction.run();
            this.pendingAction = null;
        }
    }

    protected final void onFinished() {
        // If show() found no ready ad, the action has already run there, and this call only
        // reports to AdManager.
        if (getState() == ActionTiming.ON_CLOSE || getState() == ActionTiming.ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    protected final void onFailed() {
        // Under ON_CLOSE a failure leaves the action pending until the next show() replaces it.
        if (getState() == ActionTiming.ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }
}
