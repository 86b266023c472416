package com.pritetix.mihrajanatecha3if;

/**
 * Forwards lookup results to the owning Audio171516 for the item this listener was created with.
 */
final class TrackLookupListener implements MediaLookup.MediaLookupListener {
                final Audio171516 owner;
                final AudioItem item;
                
                TrackLookupListener(Audio171516 owner, AudioItem item) {
                    this.owner = owner;
                    this.item = item;
                }
                
                @Override
                public final void onResult(MediaResult metadata) {
                    owner.showTrackInfo(item, metadata);
                }
                
                @Override
                public final void onStatus(String html, int errorCode) {
                    // Keep the returned text for these error codes.
                    switch (errorCode) {
                        case -3:
                        case -1:
                            // For other error codes the text is dropped and lastBadHtml keeps its old
                            // value. Failures never reach showTrackInfo.
                            owner.lastBadHtml = html;
                            break;
                    }
                }
            }
