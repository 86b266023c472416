/*
 * Callback that turns a track-info result into the owner's track-info dialog. It closes the
 * progress dialog, ends the pending request, fills the owner's trackInfo fields from the result
 * and the item, and then shows DIALOG_TRACKINFO.
 */
package com.pritetix.mihrajanatecha3if;

                final class TrackInfoReceiver implements TrackInfoCallback {
                    final Audio171516 owner;
                    final AudioItem item;
                    
                    TrackInfoReceiver(Audio171516 owner, AudioItem item) {
                        this.owner = owner;
                        this.item = item;
                    }
                    
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                    	owner.removeDialog(Audio171516.DIALOG_GET_TRACK_INFO_PROGRESS);
                    	
                    	owner.finishTrackInfoRequest();
                    	
                        // A null result still opens the dialog: the title and description come
                        // from the item, and artist, album and year are set to empty strings so
                        // values from an earlier track do not remain.
                        if (info != null) {
                        	owner.trackInfoTitle = item.title;
                        	owner.trackInfoArtist = info.artist;
                        	owner.trackInfoAlbum = info.album;
                        	owner.trackInfoYear = info.year;
                        }
                        else {
                        	owner.trackInfoTitle = item.title;
                        	owner.trackInfoArtist = "";
                        	owner.trackInfoAlbum = "";
                        	owner.trackInfoYear = "";
                        }
                        
                        owner.trackInfoShoutcast = "";
                        
                        owner.trackInfoDescription = item.description;
                        // The fields are set and updateTrackInfo is called before showDialog, so
                        // the dialog opens with this track's details.
                        owner.updateTrackInfo();
                        owner.showingTrackInfo = true;
                        owner.prepareTrackInfoDialog();
                        owner.showDialog(Audio171516.DIALOG_TRACKINFO);
                    }
                }
