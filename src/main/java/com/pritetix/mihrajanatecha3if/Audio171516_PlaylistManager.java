package com.pritetix.mihrajanatecha3if;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and storing file-based playlists as a service on a separate handler thread.
 */
public class Audio171516_PlaylistManager extends IntentService {

    /**
     * This is static so the playlist outlives the service instance, which stops itself once its
     * queue is empty. LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static volatile Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while the worker thread reads them in onHandleIntent.
     */
    private volatile Playlist.PlaylistFile fileStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once set by CANCEL, this stays true for the rest of this service instance. Only a new
     * instance starts with it false.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio171516_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audio171516_PlaylistManager");
    }

    /**
     * Reads the list in the current playlist.
     *
     * @return A {@link Playlist} instance containing the list of all playable files.
     */
    static Playlist getCurrentPlaylist() {
        return Audio171516_PlaylistManager.currentPlaylist;
    }


	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio171516_PlaylistManager.currentPlaylist = currentPlaylist;
	}

    /**
     * Reads the last known status from the shared preferences.
     *
     * @param context A {@link ContextWrapper} giving access to the shared preferences.
     * @return The stored {@link PlaylistStatus}, or {@link PlaylistStatus#UNKNOWN} if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus thisStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager", Context.MODE_PRIVATE);

        // Reads the corresponding shared preference, or returns the default
        // value if it has not been set. If settings is NULL, the default value
        // is returned.
        if ((settings != null) && settings.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant. The "STATUS" key and the preferences name must match those
            // used in setStatus.
            thisStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return thisStatus;
	}

    // Examines stored preferences to see if EXPANDING is the last known status.
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Callers use this to tell whether the last stored status is LOADING or EXPANDING. Both are
     * set at the start of the matching action.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * This matches SAVING or EXPANDING, the statuses during which the current playlist is being
     * replaced or written.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a write is running, status is SAVING. The file task is left alone in that case, so
        // a save in progress is not cut off.
        if (status != PlaylistStatus.SAVING) {
            // Stops loading if it is still running (but not the saving thread).
            if ((fileStore != null) && (fileStore.isRunning() || fileStore.isPending())) {
                fileStore.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
            }
        }
        // Stops expanding if it is still running.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            // Routes the task by its action name.
            String action = intent.getAction();


            // Action strings use the "Audio171516.PlaylistManager" prefix, while extras use
            // "PlaylistManager.extra". Senders must use each string exactly.
            if ("com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.action.LOAD".equals(action)) {
                // Updates the status
                setStatus(PlaylistStatus.LOADING);

                // Extracts the filename from the intent extra options.
                final String name = intent.getStringExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME");

                // Extracts the maximum age (in milliseconds) from the intent
                // extra options.
                final long maxAge = intent.getLongExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600000);

                // Requires a playlist filename.
                if ((name != null) && !"".equals(name)) {
                    // LOADING procedure.
                    // The result may be NULL if the file does not exist, is
                    // stale or could not be read.
                    Playlist thisPlaylist = loadPlaylist(name, maxAge);

                    // Stops if the thread or the file store has been cancelled.
					if (cancelled || ((fileStore != null) && fileStore.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(name, null);
                    } else {
                        if (thisPlaylist != null) {
                            if (thisPlaylist != null) {
                                Intent notifyIntent = new Intent();
                                notifyIntent.setAction("com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Caches the loaded playlist.
                                Audio171516_PlaylistManager.currentPlaylist = thisPlaylist;
                                notifyIntent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME", name);
                                sendBroadcast(notifyIntent);
                            }

                        } else {
                            Intent notifyIntent = new Intent();
                            notifyIntent.setAction("com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, for example
                            // STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                            notifyIntent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.STATUS", status.name());
                            notifyIntent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME", name);
                            sendBroadcast(notifyIntent);
                        }
                    }
                } else {
                    // No filename was provided.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(name, null);
                }
            }

            else if ("com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.action.EXPAND".equals(action)) {

                // Updates the status
                setStatus(PlaylistStatus.EXPANDING);

                // The playlist to be expanded is the current one, which is
                // stored locally.
                Playlist currentPlaylist = (Playlist) Audio171516_PlaylistManager
                        .getCurrentPlaylist();

                if (currentPlaylist != null) {
                    // Get IDs of resource arrays.
                    String currentID = currentPlaylist.id;
                    // Each ID must name a string-array resource. Resources.getStringArray throws
                    // Resources.NotFoundException for 0 or an unknown ID.
                    int filesID = intent.getIntExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesID = intent.getIntExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsID = intent.getIntExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesID = intent.getIntExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Extracts the filename from the intent extra options.
                    String name = intent.getStringExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME");

                    // Updates safeAfterExpanding from the intent extra options,
                    // and checks if a filename is provided.
                    boolean safeAfterExpanding = false;
                    // A null name also passes this test. The save flag is then honoured, and
                    // savePlaylist reports ERROR_SAVING for the missing filename.
                    if (!"".equals(name)) {
                        safeAfterExpanding = intent.getBooleanExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // EXPANDING procedure.
                    // Stops if the thread has been cancelled, or if no
                    // resources are available.
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // The outer null check already guarantees currentPlaylist here, so its id
                        // is always available for the broadcast.
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources thisResources = getResources();
                        if (thisResources != null) {

                            // Prepare the expander thread.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

                            if (expander != null) {
                                // Start playlist expansion.
                                String[] files = thisResources.getStringArray(filesID);
                                String[] titles = thisResources.getStringArray(titlesID);
                                String[] descriptions = thisResources.getStringArray(descriptionsID);
                                String[] trackTypes = thisResources.getStringArray(trackTypesID);

                                // Copies the meta-data.
                                expander.creator = currentPlaylist.creator;
                                expander.info = currentPlaylist.info;
                                expander.annotation = currentPlaylist.annotation;
                                expander.image = currentPlaylist.image;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checks if the process has been cancelled, also before the expander was set.
                    if (!cancelled && ((expander == null) || !expander.isCancelled())) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null) {
                                // The expanded playlist becomes the current one.
                                Intent notifyIntent = new Intent();
                                notifyIntent.setAction("com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Caches the expanded playlist.
                                Audio171516_PlaylistManager.currentPlaylist = expandedPlaylist;

                                // Notifies subscribing activities.
                                notifyIntent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(notifyIntent);
                            }

                            // Saves it if requested in an intent extra option.
                            if (true == safeAfterExpanding) {
                                savePlaylist(expandedPlaylist, name);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentID);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentID);
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

                // END EXPANSION
            }
            else if ("com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.action.SAVE".equals(action)) {

                // Updates the status
                setStatus(PlaylistStatus.SAVING);

                // Saves the current playlist.
                Playlist currentPlaylist = Audio171516_PlaylistManager.getCurrentPlaylist();
                String name;
                name = intent
                        .getStringExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, name);
            } else if ("com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here, cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Loads a playlist from the file with the specified name. If the playlist is
     * older than maxAge milliseconds, the status {@link PlaylistStatus#STALE} is
     * set and a null value is returned.
     *
     * @param name   The name of the file.
     * @param maxAge A {@code long} containing the maximum age in milliseconds. With a value of 0 or less, no check is performed.
     */

    private Playlist loadPlaylist(String name, long maxAge) {

        Playlist loadedPlaylist = null;

        fileStore = new Playlist.PlaylistFile();

        // Stops if the file store is not available.
        if (fileStore != null) {

            try {
                // Gets a timestamp before reading the file.
                long now = System.currentTimeMillis();
                // If the read is cancelled or fails without throwing, no playlist is built; a
                // failed read sets ERROR_LOADING, a cancelled one is reported by the caller.
                fileStore.read(Audio171516_PlaylistManager
                        .this, name);

                // Stops if the loading process has been cancelled or has failed.
                if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!fileStore.isCancelled()) {
                    // Checks the age of the file.
                    long freshness = now - fileStore.timestamp;
                    // A file modified after the timestamp taken before reading gives a negative
                    // freshness and counts as stale. Example: maxAge 86,400,000 and timestamp
                    // 90,000,000 ms before now give a freshness of 90,000,000, which is too old.
                    if ((maxAge > 0) && ((freshness < 0) || (freshness > maxAge))) {

                        // The file has expired, but is still existing.
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        // Builds a Playlist instance from the raw data.
                        loadedPlaylist = fileStore.toPlaylist(Audio171516_PlaylistManager.this);

                        setStatus(PlaylistStatus.FRESH);
                    }

                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * The filename must be non-null and non-empty, and the playlist non-null. Otherwise no file is
     * touched and an error is broadcast.
     */
    private void savePlaylist(Playlist playList, String filename) {
        /*
         * The process cannot be cancelled.
		 */
        if ((playList == null) || (filename == null)
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileStore lets CANCEL reach the writer. onDestroy leaves it alone while
            // status is SAVING.
            fileStore = new Playlist.PlaylistFile(playList);

            if (fileStore == null) {
                return;
            }
            // Saves the playlist.
            try {
                fileStore.write(Audio171516_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Notifies observer activities.
                Intent notifyIntent = new Intent();
                notifyIntent.setAction("com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.broadcast.PLAYLIST_SAVED");
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notifyIntent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(notifyIntent);
                // Returning here keeps the success path from falling through to the error status
                // below. Every IOException ends in ERROR_SAVING and an error broadcast.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}
    /**
     * The field is set before the preference is written, and callers invoke this before
     * broadcastError, which copies status.name() into the broadcast. Reversing that order would
     * broadcast the previous status.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences settings = getSharedPreferences("com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager", Context.MODE_PRIVATE);

        // Writes to the corresponding shared preference. If settings is NULL,
        // the corresponding shared preference cannot be written.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a readStatus call made right after this
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must handle their
     * absence. STATUS is always present.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            notifyIntent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            notifyIntent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(notifyIntent);
    }


    /**
     * CANCEL is handled here, not in onHandleIntent, because this runs on the main thread as soon
     * as the intent arrives, while onHandleIntent runs queued intents one at a time on the worker
     * thread. Handling it there would only take effect after the running task had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Obtains the action name for the task to process.
            String action = intent.getAction();

            if ("com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancels any running thread.
                cancelled = true;

                // Cancels the loading thread.
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
                }

                // Cancels the expanding thread.
                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass. onHandleIntent reaches it later and
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
	}

}
