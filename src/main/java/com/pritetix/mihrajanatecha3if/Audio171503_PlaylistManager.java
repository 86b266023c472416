/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist file, expanding
 * the current playlist from string-array resources, and saving it. It reports each outcome as a
 * broadcast. The latest status is kept both in a field and in private SharedPreferences, so other
 * components can read it through the static helpers without a service instance. The loaded or
 * expanded playlist is shared through the static currentPlaylist. Cancel requests are caught in
 * onStartCommand on the main thread, so they can reach a job already running on the worker.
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
 * Component to handle playlists in the background and synchronize them with the UI through broadcasts.
 * @see android.app.IntentService
 */
public class Audio171503_PlaylistManager extends IntentService {
    /**
     * Intents that start work use the ACTION_* values; outcomes are sent with the BROADCAST_*
     * values and carry EXTRA_* data. Every broadcast adds CATEGORY_DEFAULT.
     */
    public static final String ACTION_LOAD = "com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.STATUS";
    private static final String ACTION_EXPAND = "com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILES_RES_ID = "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager";
    /**
     * Set only by a cancel request and never cleared. Any later LOAD or EXPAND handled by the same
     * service instance therefore ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The read or write task currently in use. It is replaced on every load and save, so onDestroy
     * and cancel act on the most recent one.
     */
    private volatile Playlist.PlaylistFile fileStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirror of the persisted status. broadcastError and the not-loaded broadcast send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives a single service instance. LOAD and EXPAND replace it on success, and
     * SAVE writes whatever it holds at the time.
     */
    private static volatile Playlist currentPlaylist;

    public Audio171503_PlaylistManager() {
        super("Audio171503_PlaylistManager");
    }

    /**
     * Reads the persisted status and returns UNKNOWN when the key is absent. Only setStatus writes
     * this key, using an enum name(), so valueOf gets back a valid constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                playlistStatus =
                    PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A file task is cancelled on destroy only when the status is not SAVING, so a write in
     * progress is left alone. The expander is cancelled whenever it is running or pending.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
            fileStore.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Intents arrive here one at a time, in the order they were queued. A null intent, as can come
     * after a service restart, is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        Playlist playlist = null;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

            // With an empty or missing filename nothing is read. The status becomes ERROR_LOADING
            // and the error broadcast carries the filename only if it is non-null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAge);

            // A cancel that arrived during the read overrides whatever loadPlaylist returned,
            // including a playlist it did load.
            if (cancelled || (fileStore!=null && fileStore.isCancelled() || (expander != null && expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result still gets its own broadcast. Its EXTRA_STATUS tells receivers why:
            // NOT_FOUND, STALE or ERROR_LOADING, as set by loadPlaylist.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            }
            else {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is set before the broadcast goes out, so a receiver that
                    // calls getCurrentPlaylist sees the new playlist. The status stays FRESH, as
                    // loadPlaylist left it.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            String parentPlaylistId = null;
            // Expanding needs a parent playlist already in currentPlaylist, for example from an
            // earlier LOAD; without one the job ends with ERROR_EXPANDING.
            Playlist parentPlaylist = currentPlaylist;
            if (parentPlaylist != null) {
                parentPlaylistId = parentPlaylist.id;
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Missing resource ids default to 0. getStringArray rejects 0 with
            // Resources.NotFoundException, so all four extras must be supplied.
            int filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still yields true here, because "".equals(null) is false.
            // savePlaylist later rejects null with ERROR_SAVING.
            boolean shouldSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, parentPlaylist.id);
                return;
            }
            else if (parentPlaylist != null) {
                Resources r = getResources();
                if (r != null) {
                    // The new builder is stored in the field before tracks are added, so a cancel
                    // from onStartCommand can reach it while addTracks runs.
                    expander = new Playlist.PlaylistBuilder(parentPlaylist.id, parentPlaylist.title);
                    if (expander != null) {
                        String[] files  = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);

                        Playlist.PlaylistBuilder builder = expander;
                        // The expanded playlist inherits the parent's id, title, creator, info,
                        // annotation and image. Only its tracks come from the resources.
                        builder.creator = parentPlaylist.creator;
                        builder.info = parentPlaylist.info;
                        builder.annotation = parentPlaylist.annotation;
                        builder.image = parentPlaylist.image;
                        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during addTracks, or one that came before the builder was set, wins over
            // any built result.
            if (cancelled || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, parentPlaylistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the parent in currentPlaylist, and the
                    // broadcast sends its id.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    sendBroadcast(broadcastIntent);
                }

                // The save happens after the EXPANDED broadcast, so receivers first see EXPANDED,
                // then SAVED or an error.
                if (shouldSave) {
                    savePlaylist(playlist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, parentPlaylistId);

                return;
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds. If it is null, or the filename is empty,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // the cancel is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued. This lets a cancel act on a job that is
     * still running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The cancel flags the service, marks the current file task cancelled and cancels
                // the expander. Running jobs check these flags after their long step.
                cancelled = true;

                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still queued here, but onHandleIntent does nothing for
        // ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These helpers read the persisted status rather than the field, so any component with a
     * ContextWrapper can call them.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio171503_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = Audio171503_PlaylistManager.getStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = Audio171503_PlaylistManager.getStatus(contextWrapper);

        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only when the read succeeds and the file is fresh. Otherwise it returns
     * null and leaves a status explaining why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        final Context context = this;

        fileStore = new Playlist.PlaylistFile();
        if (fileStore != null) {
            try {
                // The time is taken before the read, so age is measured from the moment loading
                // started.
                long now = System.currentTimeMillis();
                fileStore.read(context, filename);
                // A cancelled or failed load returns null; a failed one sets ERROR_LOADING, a
                // cancelled one is reported by the caller.
                if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    return playlist;
                }

                long age = now - fileStore.timestamp;
                // With maxAge <= 0, any file counts as fresh. A timestamp in the future (negative
                // age) counts as stale. Example: with the default one-day limit, a file stamped
                // 90,000,000 ms ago is STALE and returns null.
                if (maxAge > 0 && (age < 0 || age > maxAge)){
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = fileStore.toPlaylist(context);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass; this case maps to NOT_FOUND instead of ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                playlist = null;
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Sets SAVED and broadcasts the filename on success. Any invalid input or IOException ends in
     * ERROR_SAVING plus the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        final Context context = this;

        // The write task replaces fileStore, which keeps onDestroy from cancelling it while the
        // status is SAVING.
        fileStore = new Playlist.PlaylistFile(playlist);
        if (fileStore != null) {
            try {
                fileStore.write(context, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);

                return;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached only when write threw, since success returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sharedPreferences =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a status check from another component right
                // after this call sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, and adds the filename or playlist id only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
