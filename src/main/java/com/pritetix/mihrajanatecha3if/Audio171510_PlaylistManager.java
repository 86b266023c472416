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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio171510_PlaylistManager extends IntentService {
  /**
   * The playlist shared with the activities of this process.
   */
  private static volatile Playlist cachedPlaylist = null;

  /**
   * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
   * onHandleIntent works on the worker thread. Saving also stores its writer here.
   */
  private volatile Playlist.PlaylistFile loader;

  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
   * this instance.
   */
  private volatile boolean cancelled;

  private volatile PlaylistStatus status;

  /**
   * The name passed to IntentService becomes the name of its worker thread.
   */
  public Audio171510_PlaylistManager() {
    super("Audio171510_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Convenience method to access the cached {@link Playlist} object contained
   * in the service.
   *
   * @return the cached {@link Playlist} object or {@code null} if there is
   *         none.
   */
  static Playlist getCachedPlaylist() {
    return Audio171510_PlaylistManager.cachedPlaylist;
  }

  /**
   * Convenience method to load a {@link Playlist} from a file.
   *
   * @param filename
   *          the filename
   * @param maxmsecs
   *          maximum age in milliseconds of the saved playlist; an older one
   *          is reported as stale and not loaded. If not greater than zero,
   *          this parameter is irrelevant.
   * @return the loaded {@link Playlist} object or {@code null}
   */
  private Playlist loadPlaylist(String filename, long maxmsecs) {

    Playlist.PlaylistFile loader = null;
    Playlist playlist = null;

    // Published in the field before reading so that a CANCEL arriving meanwhile can mark this
    // reader cancelled.
    this.loader = new Playlist.PlaylistFile();
    loader = this.loader;
    if (loader != null) {
      try {
        // Age is measured from just before the read. Example: a file stamped 1,000 ms earlier
        // loads under the default 86,400,000 ms limit; a stamp in the future gives a negative age
        // and counts as STALE.
        long time_msecs = System.currentTimeMillis();
        loader.read(this, filename);
        // A cancelled or failed read returns null; a failed one sets ERROR_LOADING, a cancelled
        // one is reported by the caller.
        if (loader.hasFailed()) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        } else if (!loader.isCancelled()) {
          long age_ms = time_msecs - loader.timestamp;
          if (maxmsecs <= 0L || (age_ms >= 0L && age_ms <= maxmsecs)) {
            playlist = loader.toPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
          } else {
            this.setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Convenience method to get the value of "STATUS" entry in the context shared
   * preferences.
   *
   * @param context
   *          A {@link ContextWrapper} instance
   * @return a {@link PlaylistStatus} object
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Must be the same preferences file and key that setStatus writes.
    SharedPreferences prefs = context.getSharedPreferences(
        "com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
        // constant name.
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * Convenience method to set the cached {@link Playlist} object contained
   * in the service.
   *
   * @param playlist
   *          the {@link Playlist} object to be cached
   */
  static void setCachedPlaylist(Playlist playlist) {
    Audio171510_PlaylistManager.cachedPlaylist = playlist;
  }

  /**
   * Convenience method to save a {@link Playlist} to a file.
   *
   * @param playlist
   *          the {@link Playlist} object
   * @param filename
   *          the filename
   */
  private void savePlaylist(Playlist playlist, String filename) {
    Playlist.PlaylistFile saver = null;

    if (playlist == null || filename == null || "".equals(filename)) {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
      return;
    }

    this.setStatus(PlaylistStatus.SAVING);
    // The writer goes into the loader field, but onDestroy does not cancel it while the status is
    // SAVING.
    this.loader = new Playlist.PlaylistFile(playlist);
    saver = this.loader;

    if (saver == null) {
      return;
    }
    try {
      saver.write(this, filename);
      this.setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent
          .setAction("com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent
          .putExtra(
              "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME", filename);
      this.sendBroadcast(intent);
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Reached only when write threw an IOException.
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(filename, null);
  }

  /**
   * Convenience method to store the current {@link PlaylistStatus} in the
   * {@link #status} field and in the context shared preferences, committing
   * the change.
   *
   * @param status
   *          the new status
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = this.getSharedPreferences(
        "com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        editor.commit();
      }
    }
  }

  /**
   * Convenience method to broadcast an error together with the current status.
   * The status field must have been set before calling this method.
   *
   * @param filename
   *          The filename, or {@code null}
   * @param playlist_id
   *          The playlist id, or {@code null}
   */
  private void broadcastError(String filename, String playlist_id) {
    // The STATUS extra is taken from the field, so callers must set the status first.
    Intent intent = new Intent();
    intent
        .setAction("com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent
        .putExtra(
            "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.STATUS",
            this.status.name());
    if (filename != null) {
      intent
          .putExtra(
              "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME",
              filename);
    }
    if (playlist_id != null) {
      intent
          .putExtra(
              "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.PLAYLIST_ID",
              playlist_id);
    }
    this.sendBroadcast(intent);
  }

  /**
   * Tells whether the status stored in the shared preferences is
   * {@link PlaylistStatus#EXPANDING}.
   *
   * @param activity
   *          the context
   * @return {@code true} while a playlist is being expanded
   */
  static boolean isExpanding(ContextWrapper activity) {
    return (Audio171510_PlaylistManager.readStatus(activity) == PlaylistStatus.EXPANDING);
  }

  /**
   * Tells whether the status stored in the shared preferences is
   * {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
   *
   * @param activity
   *          the context
   * @return {@code true} while a playlist is being loaded or expanded
   */
  static boolean isLoadingOrExpanding(ContextWrapper activity) {
    PlaylistStatus status = Audio171510_PlaylistManager.readStatus(activity);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Tells whether the status stored in the shared preferences is
   * {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
   *
   * @param activity
   *          the context
   * @return {@code true} while a playlist is being saved or expanded
   */
  static boolean isSavingOrExpanding(ContextWrapper activity) {
    PlaylistStatus status = Audio171510_PlaylistManager.readStatus(activity);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Service#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();
  }

  /*
   * (non-Javadoc)
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy() {
    // A running save is left to finish; only a load is cancelled here.
    if (this.status != PlaylistStatus.SAVING) {
      Playlist.PlaylistFile loader = this.loader;
      if (loader != null) {
        if (loader.isRunning() || loader.isPending()) {
          // The reader is cancelled by setting its state directly.
          loader.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
        }
      }
    }
    Playlist.PlaylistBuilder expander = this.expander;
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /*
   * (non-Javadoc)
   * @see
   * android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.action.LOAD"
          .equals(action)) {
        PlaylistStatus status = PlaylistStatus.LOADING;
        Playlist playlist = null;

        this.setStatus(status);

        String filename = intent
            .getStringExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME");
        // The default maximum age is 86,400,000 ms, that is 24 hours.
        long mage_msecs = intent
            .getLongExtra(
                "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);

        if (filename == null || "".equals(filename)) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
          return;
        }

        playlist = this.loadPlaylist(filename, mage_msecs);

        // A cancel request wins over a completed load: the playlist is neither cached nor
        // announced.
        if (this.cancelled
            || (this.loader != null && this.loader.isCancelled())
            || (this.expander != null && this.expander.isCancelled())) {
          this.setStatus(PlaylistStatus.CANCELLED_LOADING);
          this.broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          playlist = Audio171510_PlaylistManager.cachedPlaylist = playlist;

          Intent intne = new Intent();
          intne
              .setAction("com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.broadcast.PLAYLIST_LOADED");
          intne.addCategory(Intent.CATEGORY_DEFAULT);
          intne
              .putExtra(
                  "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME",
                  filename);
          this.sendBroadcast(intne);
        } else {
          // The STATUS extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
          Intent intne = new Intent();
          intne
              .setAction("com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          intne.addCategory(Intent.CATEGORY_DEFAULT);
          intne
              .putExtra(
                  "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.STATUS",
                  this.status.name());
          intne
              .putExtra(
                  "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME",
                  filename);
          this.sendBroadcast(intne);
        }
        return;
      } else if ("com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.action.EXPAND"
          .equals(action)) {
        PlaylistStatus status = PlaylistStatus.EXPANDING;
        Playlist playlist = null;
        Playlist iplaylist;
        Resources resources = null;

        this.setStatus(status);

        // Expansion starts from the cached playlist; with none, ERROR_EXPANDING is broadcast
        // without an id.
        iplaylist = Audio171510_PlaylistManager.this.cachedPlaylist;
        if (iplaylist != null) {
          String playlist_id = iplaylist.id;
          // All four resource ids are needed; the default 0 is not a valid resource id, so
          // getStringArray would throw Resources.NotFoundException.
          int files_res_id = intent
              .getIntExtra(
                  "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILES_RES_ID",
                  0);
          int titles_res_id = intent
              .getIntExtra(
                  "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.TITLES_RES_ID",
                  0);
          int descr_res_id = intent
              .getIntExtra(
                  "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                  0);
          int track_types_res_id = intent
              .getIntExtra(
                  "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                  0);
          String filename = intent
              .getStringExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME");
          // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
          boolean save_after_expanding = !"".equals(filename)
              && intent
              .getBooleanExtra(
                  "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                  false);

          // Cancellation requested through onStartCommand
          if (this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, iplaylist.id);
            playlist = null;
            return;
          } else if (iplaylist != null) {
            resources = this.getResources();
            if (resources != null) {
              // The builder gets the id and title; creator, info, annotation and image are copied
              // from the cached playlist below.
              this.expander = new Playlist.PlaylistBuilder(iplaylist.id, iplaylist.title);
              if (this.expander != null) {
                String files[] = resources.getStringArray(files_res_id);
                String titles[] = resources.getStringArray(titles_res_id);
                String descrs[] = resources.getStringArray(descr_res_id);
                String ttypes[] = resources.getStringArray(track_types_res_id);
                this.expander.creator = iplaylist.creator;
                this.expander.info = iplaylist.info;
                this.expander.annotation = iplaylist.annotation;
                this.expander.image = iplaylist.image;
                playlist = this.expander.addTracks(files, titles, descrs, ttypes).build();
              }
            }
          }
          // A cancelled build, or a cancel that came before the builder was set, reports
          // CANCELLED_EXPANDING and keeps the previous cached playlist, even if one was built.
          if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlist_id);
            return;
          }
          if (playlist != null) {
            status = PlaylistStatus.EXPANDED;
            this.setStatus(status);
            if (playlist != null) {
              // The expanded playlist replaces the cached one before PLAYLIST_EXPANDED is sent.
              playlist = Audio171510_PlaylistManager.this.cachedPlaylist = playlist;
              Intent intne = new Intent();
              intne
                  .setAction("com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              intne.addCategory(Intent.CATEGORY_DEFAULT);
              intne
                  .putExtra(
                      "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.PLAYLIST_ID",
                      playlist.id);
              Audio171510_PlaylistManager.this.sendBroadcast(intne);
            }
            // Saving runs on the same worker thread after the broadcast, so the status moves from
            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (save_after_expanding) {
              this.savePlaylist(playlist, filename);
            }
          } else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlist_id);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
        return;
      } else if ("com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.action.SAVE"
          .equals(action)) {

        this.setStatus(PlaylistStatus.SAVING);

        String filename = intent
            .getStringExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME");
        // With no cached playlist this reports ERROR_SAVING.
        this.savePlaylist(Audio171510_PlaylistManager.cachedPlaylist, filename);

        return;
      } else if ("com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.action.CANCEL"
          .equals(action)) {
        // Cancellation is handled in onStartCommand
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // CANCEL is handled here on the main thread because IntentService delivers queued intents
      // one at a time; a CANCEL waiting for onHandleIntent would only run after the task it was
      // meant to stop.
      if ("com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        // stopSelf stops the service; onDestroy then repeats the cancellation for a pending load
        // or expand.
        this.stopSelf();
      }
    }
    // The CANCEL intent is still queued by super and ignored in onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
