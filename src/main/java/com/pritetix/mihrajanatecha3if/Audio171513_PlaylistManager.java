/*
 * Runs playlist work on the IntentService worker thread. ACTION_LOAD reads a playlist file and
 * checks its age. ACTION_EXPAND builds a new playlist from the cached one plus four string-array
 * resources. ACTION_SAVE writes the cached playlist to a file. Each step records a PlaylistStatus
 * in a field and in shared preferences, and each outcome is announced by a broadcast carrying the
 * filename or playlist id. The static loadedPlaylist is the hand-off point: a load or expansion
 * stores its result there before broadcasting, expansion and saving read from it, and
 * ACTION_CANCEL is handled in onStartCommand on the main thread by setting flags the worker
 * checks.
 */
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
 * Manages playlists: loads playlist files, expands template playlists,
 * saves playlist files.
 */
public class Audio171513_PlaylistManager extends IntentService {
    // Actions
    public static final String ACTION_LOAD = "com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.action.CANCEL";
    // Extra data
    public static final String EXTRA_PLAYLIST_ID = "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Broadcast actions
    public static final String ACTION_PLAYLIST_LOADED = "com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR_BROADCAST = "com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.broadcast.ERROR";

    // Shared preferences key
    private static final String PREFS_NAME = "com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Shared by every instance and by callers through getLoadedPlaylist and setLoadedPlaylist;
     * volatile so that a playlist stored on the worker thread is visible to other threads that
     * read it after the broadcast.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast put its name in EXTRA_STATUS, and onDestroy reads it to decide whether to cancel
     * the file task.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current file task and expansion builder are written on the worker thread and read by
     * onStartCommand and onDestroy on the main thread, which is why both are volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by ACTION_CANCEL in onStartCommand and never cleared in this class; later load and
     * expand requests on the same instance check it, while ACTION_SAVE does not.
     */
    private volatile boolean cancelled;

    public Audio171513_PlaylistManager() {
        super("Audio171513_PlaylistManager");
    }

    // Returns the cached playlist instance.
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    // Loads a playlist from a file.
    private Playlist loadFromFile(String filename, long maxAgeMillis) {
        // Returns null unless the file was read and accepted; on every path except a cancelled
        // read it leaves the outcome in the status as FRESH, STALE, NOT_FOUND or ERROR_LOADING.
        Playlist playlist = null;
        // Stored in the field rather than a local so that onStartCommand and onDestroy can mark
        // this read as cancelled while it runs.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before read, so the age is measured from when the load began.
                long currentTime = System.currentTimeMillis();
                playlistFile.read(this, filename);

                // Return if cancelled or failed; a failed read is an error
                if (playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) return playlist;

                // For example, a timestamp 3,600,000 ms before currentTime gives an age of
                // 3,600,000, which passes the default maximum of 86,400,000; a timestamp later
                // than currentTime gives a negative age, which is treated as stale.
                long playlistAge = currentTime - playlistFile.timestamp;

                // A maximum of zero or less turns the age check off, so any file that was read
                // without failure is accepted.
                if (maxAgeMillis > 0) {
                    if (playlistAge < 0 || playlistAge > maxAgeMillis) {
                        // Too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Read it
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    // Read it without checking the age
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException extends IOException, so this catch must come first to
                // report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Reads the playlist manager status from shared preferences.
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the value committed by setStatus, so other components can query progress without a
        // reference to the running service; the stored value outlives the service and reflects the
        // last status written.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // Enum.valueOf throws IllegalArgumentException for a stored string that is not a
            // PlaylistStatus name; the UNKNOWN default given to getString never applies, because
            // contains was checked first.
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    // Caches the playlist instance.
    static void setLoadedPlaylist(Playlist playList) {
        loadedPlaylist = playList;
    }

    // Saves a playlist to a file.
    private void savePlaylist(Playlist playList, String filename) {
        // Starts as true, so a null playlist, a null or empty filename, or a write that throws
        // IOException all fall through to ERROR_SAVING and the error broadcast at the end.
        boolean savingError = true;

        if (playList != null && filename != null && !"".equals(filename)) {
            // With the status SAVING, onDestroy leaves the file task running.
            setStatus(PlaylistStatus.SAVING);
            // Save it
            playlistFile = new Playlist.PlaylistFile(playList);
            if (playlistFile == null) return;

            try {
                // Set status before we broadcast to ensure the
                // status is persisted before we broadcast.
                playlistFile.write(this, filename);
                // Cleared only after write returns without throwing.
                savingError = false;
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSaved = new Intent();
                playlistSaved.setAction(ACTION_PLAYLIST_SAVED);
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(playlistSaved);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        if (savingError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Saving has no playlist id to report, so the error carries only the filename, when it
            // is present.
            broadcastError(filename, null);
        }
    }

    // Saves the playlist manager status to shared preferences.
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preference write, so broadcasts from this instance carry the
        // new status even when shared preferences are unavailable.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, unlike apply, so by the time a broadcast goes out,
                // readStatus called from a receiver returns this status.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status field, so each caller runs setStatus first to record which
     * failure or cancellation happened; the filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(ACTION_ERROR_BROADCAST);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(error);
    }

    /**
     * These helpers read the persisted status, so they report only the last committed step; for
     * example, isLoadingOrExpanding is true from the moment ACTION_LOAD sets LOADING until
     * loadFromFile sets its result.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A file task is not cancelled while a save is in progress.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            // Only a task that is still running or pending is marked; a finished file task is left
            // as it is.
            playlistFile.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
        }

        // Stop a pending expansion
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before any file work, so isLoadingOrExpanding reports true
                // for the whole read.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Use a default value of one day as maximum age.
                long expireMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // A null or empty filename skips the read and is reported as ERROR_LOADING through
                // the generic error broadcast, not through ACTION_PLAYLIST_NOT_LOADED.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadFromFile(fileName, expireMilliseconds);

                    // If we were cancelled
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        // Cancellation is checked before the result, so once a cancel has arrived
                        // even a fully read playlist is dropped and never cached.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(ACTION_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);

                            // Cache the playlist before we broadcast.
                            loadedPlaylist = playlist;
                            // Receivers get only the filename and fetch the playlist itself
                            // through getLoadedPlaylist, which is why the cache is filled first.
                            loaded.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(loaded);
                        }
                    } else {
                        // The status here is whatever loadFromFile set (STALE, NOT_FOUND or
                        // ERROR_LOADING).
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers read the reason from EXTRA_STATUS; for example, STALE means
                        // the file was older than the maximum age.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(notLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = "";
                boolean saveAfterExpansion = false;
                Resources resources = null;
                Playlist template = null;
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the cached playlist, so a load or setLoadedPlaylist
                // must have filled it first; with nothing cached the request ends as
                // ERROR_EXPANDING with neither a filename nor an id.
                template = loadedPlaylist;

                if (template != null) {
                    // Captured so that the cancel and error broadcasts below can name the template
                    // even if no builder is created.
                    playlistId = template.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows expansion only when SAVE_AFTER_EXPANDING is true and the
                    // filename extra is not an empty string.
                    saveAfterExpansion = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // An early check skips reading resources when a cancel arrived before the work
                    // began.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else if (template != null) {
                        resources = getResources();

                        if (resources != null) {
                            // Created and stored in the field before the arrays are read, so a
                            // cancel from onStartCommand or onDestroy can reach it during
                            // addTracks and build.
                            playlistBuilder = new Playlist.PlaylistBuilder(template.id, template.title);

                            if (playlistBuilder != null) {
                                // The four arrays go to addTracks together; each resource-id extra
                                // defaults to 0 when absent, so callers supply all four ids.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copy the creator, info, annotation and image.
                                playlistBuilder.creator = template.creator;
                                playlistBuilder.info = template.info;
                                playlistBuilder.annotation = template.annotation;
                                playlistBuilder.image = template.image;
                                playlist = playlistBuilder.addTracks(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after the build because a cancel from onStartCommand can arrive
                    // while build runs, or before the builder is set.
                    if (cancelled || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is committed before the broadcast, so receivers that call
                        // isExpanding get false.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(ACTION_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Cache the new playlist instance
                            // *before* we broadcast.
                            loadedPlaylist = playlist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(expanded);
                        }

                        // Saving runs in the same request after the broadcast and moves the status
                        // on to SAVING, then SAVED or ERROR_SAVING, so a receiver may read a later
                        // status than EXPANDED.
                        if (saveAfterExpansion) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when resources or the builder was unavailable, or when build
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is cached in loadedPlaylist at the time this queued request runs,
                // not at the time it was sent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    // Handles cancel requests right away instead of waiting for the queued task.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for each start, while onHandleIntent takes queued
        // intents one at a time on the worker, so a cancel here can reach a task that is still
        // running.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Mark as cancelled before stopping the running tasks.
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
                if (playlistBuilder != null) playlistBuilder.cancel();
                // Request destruction of the service immediately
                stopSelf();
            }
        }

        // The cancel intent is still passed to super, which queues it for onHandleIntent, where
        // ACTION_CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
