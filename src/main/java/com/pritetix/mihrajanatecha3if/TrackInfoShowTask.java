/*
 * Runnable that opens the track-info dialog using only the item's own title and description, with
 * artist, album, year and the shoutcast field left empty. Like TrackInfoReceiver, it first closes
 * the progress dialog and ends the pending request.
 */
package com.pritetix.mihrajanatecha3if;

final class TrackInfoShowTask implements Runnable {
                final Audio171516 owner;
                final AudioItem item;
                
                TrackInfoShowTask(Audio171516 owner, AudioItem item) {
                    this.owner = owner;
                    this.item = item;
                }
                
                @Override
                public final void run() {
                    owner.removeDialog(Audio171516.DIALOG_GET_TRACK_INFO_PROGRESS);
                    owner.finishTrackInfoRequest();
                    owner.prepareTrackInfoDialog();
                    owner.trackInfoTitle = item.title;
                    owner.trackInfoArtist = "";
                    owner.trackInfoAlbum = "";
                    owner.trackInfoYear = "";
                    owner.trackInfoShoutcast = "";
                    owner.trackInfoDescription = item.description;
                    owner.updateTrackInfo();
                    
                    // The flag is set before showDialog, the same order TrackInfoReceiver uses.
                    owner.showingTrackInfo = true;
                    owner.showDialog(Audio171516.DIALOG_TRACKINFO);
                }
            }
