/*
 * Passes a media lookup result to the activity. From status callbacks it keeps the error text only
 * for certain codes.
 */
package com.pritetix.mihrajanatecha3if;

final class Audio171503_TrackLookupListener implements MediaLookup.MediaLookupListener {
    final Audio171503 activity;
    final AudioItem item;
    Audio171503_TrackLookupListener(Audio171503 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(MediaResult mediaResult) {
        this.activity.showTrackInfo(this.item, mediaResult);
    }

    @Override
    public final void onStatus(String error, int errorCode) {
        // Only codes -3 and -1 store the error text in lastErrorHtml; all other codes are ignored.
        switch(errorCode) {
            case -3:
            case -1:
                this.activity.lastErrorHtml = error;
                break;
            default:
                break;
        }
    }
}
