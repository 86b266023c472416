package com.pritetix.mihrajanatecha3if;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pritetix.mihrajanatecha3if.AudioService.PlaybackState;
import com.pritetix.mihrajanatecha3if.CacheItem.CacheState;
import com.pritetix.mihrajanatecha3if.Playlist.AdvanceReason;
import com.pritetix.mihrajanatecha3if.Playlist.PlaylistOrigin;
import com.pritetix.mihrajanatecha3if.Playlist.RepeatMode;
import com.pritetix.mihrajanatecha3if.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * An activity that plays the tracks of a playlist.
 */
public class Audio171516 extends AndromoActivity
                           implements View.OnClickListener,
                                      PlaylistAdapter.ItemClickListener,
                                      PlaylistAdapter.ContextMenuCreator {
    private static boolean firstRun = true;
    /**
     * Shared by every instance of the activity; in this class it is used only to answer
     * isParentReachable.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /** The amount of time (in milliseconds) before the playlist is automatically refreshed
     *  if it hasn't been updated for a while. */
    private static final long SAVED_PLAYLIST_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // Identifiers for the dialogs that we may display.
    static final int DIALOG_TRACKINFO = 2;
    /**
     * Passed to showDialog and removeDialog; onCreateDialog builds a ProgressDialog for it, and
     * each time it is shown onPrepareDialog starts the lookup for pendingTrackItem.
     */
    static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;

    // Request codes for the permissions needed to set a sound.
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    /**
     * Used with startActivityForResult rather than requestPermissions, and kept apart from codes 1
     * to 3, so onActivityResult can tell when the write-settings screen returns.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /** A reference to the current playlist. */
    private Playlist currentPlaylist;

    /** The service that does most of the work. */
    private AudioService playbackService;
    /**
     * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
     * serviceBinding marks a bindService call that has been made, so onStart does not bind a
     * second time while the first connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * Together with pendingTrackIndex, holds the sound request (codes 1 to 3) while a dialog, the
     * settings screen or the permission prompt is open; -1 in either means nothing is pending.
     * onRequestPermissionsResult and onActivityResult read them back after the asynchronous answer
     * and clear them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /** The selected player type. */
    private PlayerType playerType = PlayerType.STREAM;

    /** The receiver to get broadcasts about setting ringtones, alarms, etc.. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** The receiver to get broadcasts about expanding and saving the playlist. */
    private PlaylistManagerReceiver playlistReceiver;

    /** Whether the instance is being retained across a configuration change. */
    private boolean retainingInstance;

    /** Whether the track info dialog is showing. */
    boolean showingTrackInfo;
    /**
     * The info dialog's text fields; onSaveInstanceState writes them and onCreate reads them back,
     * so an open dialog is refilled after recreation. A null or empty field hides its whole
     * section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Created in onCreateDialog each time the info dialog is built; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset. Null until the dialog has been created in this
     * instance.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's ScrollView; 0 for freshly fetched info, and restored
     * with a posted scrollTo when the dialog is prepared again.
     */
    int trackInfoScrollY;

    /** Task for getting info about the current track. */
    TrackInfoLoader trackInfoTask;

    /** Information about the item we are currently getting details for. */
    AudioItem pendingTrackItem;

    /** The last link recorded as bad. */
    volatile String lastBadHtml;

    /** A toast for showing messages to the user. */
    private Toast toast = null;

    /** Color to use when indicating on. */
    private int activeColor = 0xdfffffff;

    /** Color to use when indicating off. */
    private int inactiveColor = 0xdfffffff;

    /** Color used for the toolbar. */
    private int toolbarColor;

    /** The text last shown as the track title. */
    private String statusText;

    /** The RecyclerView of the audio list. */
    protected RecyclerView recyclerView;

    /** The LayoutManager of the audio list. */
    protected LinearLayoutManager layoutManager;

    /** Whether to start playing the first track once the list and the service are ready. */
    private boolean pendingRefresh;

    /** Indicates whether this is a type of audio playlist that can be loaded/saved. */
    private boolean playlistExpandable;

    /** The refresh menu item and whether its progress indicator should be shown. */
    private MenuItem refreshMenuItem;
    /**
     * progressRunning records that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu shows it later. needsRefresh decides whether the refresh item stays in
     * the options menu at all.
     */
    private boolean progressRunning;
    private boolean needsRefresh;

    // Vars needed so we don't have to find the views more often than necessary.
    private TextView trackTitleView;
    /**
     * Looked up lazily; onStop drops seekBar and trackTitleView so they are found again after a
     * restart, and updateSeekBar finds the seek bar afresh on every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Cleared when the cache service connection is lost.
     */
    private CacheAccessor cacheAccessor;
    /**
     * Set from the binder in cacheConnection. While it is null, the download and delete menu
     * actions fall back to starting AudioCacheService with an intent, and CacheSyncTask reports no
     * change.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so a walk of the playlist does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    /** Whether the context menu offers each way of using a track. */
    private boolean ringtoneEnabled = true;
    /**
     * Each flag gates one context-menu entry and its handler; showShareAction also decides whether
     * the share action stays in the options menu.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * An asynchronous task that can sync the UI and cache.
     */
    final class CacheSyncTask extends AsyncTask {
        /** The activity to populate. */
        Audio171516 activity;

        /**
         * Walks the playlist off the UI thread and brings the cache service's records into line:
         * pins are cleared when the first NetworkState check fails or the cached file is gone,
         * queued downloads are restarted, and playing or streaming marks are moved to the track
         * the service is actually on. Returns TRUE when any record was changed so onPostExecute
         * can redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] parameters) {
            // Assigned on every branch below, so the result is false whenever no record is
            // touched.
            boolean needToNotifyChange;

            // With no playlist or no cache service there is nothing to reconcile and the task
            // reports no change.
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // Both NetworkState answers are read once before the loop, so every track is
                // judged against the same values even if the network changes mid-walk.
                boolean autoCacheEnabled = NetworkState.isWifiAvailable();
                boolean manageQueuesAutomatically = NetworkState.isCacheWifiOnly();

                int numTracks;

                // With a playback service the loop also fixes playing, streaming and paused marks;
                // without one (the else branch) only stale pins are cleared.
                if (activity.playbackService != null) {
                    // A track counts as current only when the service is on this same playlist;
                    // otherwise AudioItem.empty() is the item every track is compared against.
                    boolean playingThisList = activity.currentPlaylist.isSamePlaylist(activity.playbackService.getPlaylist());
                    AudioItem currentItem = playingThisList ? activity.playbackService.getCurrentItem() :
                                                                  AudioItem.empty();
                    numTracks = activity.currentPlaylist.size();
                    needToNotifyChange = false;

                    // isCancelled is checked on each pass so cancel(true) from onStop ends the
                    // walk early. The size is read once, so a list that changes during the walk is
                    // still walked to its old length; null items are skipped.
                    for (int t = 0;t < numTracks && (! isCancelled());t++) {
                        AudioItem item = activity.currentPlaylist.getItem(t);
                        if (item != null) {
                            // The track's uri is the key under which the cache service stores its
                            // record and file.
                            String podcastKey = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            // If the file is cached, mark its status.
                            if (activity.cacheService.contains(podcastKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(podcastKey);
                                // A pin survives only when the first NetworkState check is true
                                // and the cached file exists on disk. Example: a pinned record
                                // whose file was deleted gets setPinned(false) and flags a change.
                                if (cacheItem.pinned && !(autoCacheEnabled &&
                                        cachedFileExists(activity, podcastKey))) {
                                    // Marked as cached, but caching is off or the file is gone.
                                    activity.cacheService.setPinned(podcastKey, false);
                                    needToNotifyChange = true;
                                }
                                // When the second NetworkState check is true, a QUEUED record
                                // restarts its download, but only for cacheable, non-live tracks,
                                // and without flagging a change. Otherwise a record still marked
                                // PLAYING or STREAMING becomes STOPPED unless it is the current
                                // track of the list the service plays.
                                CacheState oldState = cacheItem.state;
                                if (manageQueuesAutomatically &&
                                        oldState == CacheState.QUEUED) {
                                    // Restart the queued download.
                                    if (item.isCacheable() && (! item.type.isLiveStream())) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((oldState == CacheState.PLAYING ||
                                            oldState == CacheState.STREAMING) &&
                                           (! playingThisList || ! isCurrentTrack)) {
                                    // The item is still marked as playing or streaming, but it is
                                    // no longer the active track.
                                    activity.cacheService.setStatus(podcastKey, CacheState.STOPPED);
                                    needToNotifyChange = true;
                                }
                            }

                            // The current track then takes the service's live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the record as the steps above set it. Each of these writes flags a
                            // change, even when the state was already the same.
                            if (playingThisList && isCurrentTrack) {
                                if (activity.playbackService.isPlaying()) {
                                    if (activity.playbackService.isStreaming()) {
                                        activity.cacheService.setStatus(podcastKey, CacheState.STREAMING);
                                        needToNotifyChange = true;
                                    } else {
                                        activity.cacheService.setStatus(podcastKey, CacheState.PLAYING);
                                        needToNotifyChange = true;
                                    }
                                } else if (activity.playbackService.isPaused()) {
                                    activity.cacheService.setStatus(podcastKey, CacheState.PAUSED);
                                    needToNotifyChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the pin check runs; play states are left
                    // untouched because there is nothing to compare them to.
                    numTracks = activity.currentPlaylist.size();
                    needToNotifyChange = false;

                    for (int t = 0;t < numTracks && (! isCancelled());t++) {
                        AudioItem item = activity.currentPlaylist.getItem(t);
                        if (item != null) {
                            String podcastKey = item.uri;
                            if (activity.cacheService.contains(podcastKey) &&
                                    activity.cacheService.getItem(podcastKey).pinned &&
                                    !(autoCacheEnabled && cachedFileExists(activity, podcastKey))) {
                                // Marked as cached, but caching is off or the file is gone.
                                activity.cacheService.setPinned(podcastKey, false);
                                needToNotifyChange = true;
                            }
                        }
                    }
                }
            } else {
                needToNotifyChange = false;
            }

            // Boxed so it can travel through the raw AsyncTask result; onPostExecute casts it
            // back.
            return new Boolean(needToNotifyChange);
        }

        @Override
        protected final void onCancelled() {
            // Nothing to do.
        }

        /**
         * Runs on the UI thread. A cancelled task, an unchanged cache or a missing list view
         * leaves the display alone; otherwise the whole adapter is redrawn.
         */
        @Override
        protected final void onPostExecute (Object result) {
            Boolean needToNotifyChange = (Boolean) result;

            if (! isCancelled() && needToNotifyChange && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * -1 until onCreate picks StationNames' default; used only to name the station in share text
     * when no track text is available.
     */
    int stationIndex = -1;

    /** Timer to flash the time indicator while paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view between visible and invisible, with blinkVisible
        // holding the next phase. A tick before the view has been found does nothing and does not
        // flip the phase.
        @Override public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted through it
     * (dialog removal, showTrackInfo) run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 when no display is available.
     */
    private int lastRotation = -1;

    /** A handler for manually updating the seek bar. */
    private static final long PROGRESS_TIMEOUT = 1000;

    /**
     * Polls the service once a second while it plays: each run sets the seek bar and time text,
     * then reschedules itself only if isPlaying is still true, so pausing or stopping ends the
     * chain by itself.
     */
    private Runnable progressUpdater =
        new Runnable() {
            @Override public void run() {
                if (playbackService != null) {
                    if (seekBar != null) {
                        int progress = playbackService.getPosition();
                        // A position of -1 shows 0:00 as the time text.
                        if (progress != -1) {
                            seekBar.setProgress(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        } else {
                            seekBar.setProgress(progress);
                            setCurrentTimeText("0:00");
                        }
                        if (playbackService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, PROGRESS_TIMEOUT);
                        }
                    }
                }
            }
        };

    /** Connects to the playback service. */
    private ServiceConnection playbackConnection =
        new ServiceConnection() {
            // Takes the service instance from the LocalBinder, then reconciles playlists. If the
            // service already holds the same playlist, the activity adopts the service's object so
            // both share one list; if the service has none or an empty one, the activity's list is
            // handed to it.
            @Override public void onServiceConnected(
                    ComponentName className,
                    IBinder serviceObject) {
                // The cast requires the service's onBind to return a LocalBinder whose serviceRef
                // holds the service.
                LocalBinder binder = (LocalBinder)serviceObject;
                playbackService = (AudioService)binder.serviceRef.get();
                serviceBound = true;
                updateSeekBar();

                // The service may already be paused on this list when the activity binds, so the
                // paused blink must start here, not only on a state broadcast.
                if (playbackService.getState() == PlaybackState.Paused && isCurrentPlaylistActive()) {
                    startTimeBlink();
                }
                // playbackService was just assigned, so the real condition is currentPlaylist,
                // which is still null while an expandable list is being loaded;
                // PlaylistManagerReceiver hands the list over later in that case.
                if (currentPlaylist != null && playbackService != null) {
                    Playlist servicePlaylist = playbackService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                            // Adopting the service's object keeps the order and current index the
                            // service is using rather than those of the freshly built list.
                            currentPlaylist = servicePlaylist;
                            playbackService.playlistIndex = 0;
                            playbackService.setAutoStart(false);
                            // The cast requires that refreshList installed a PlaylistAdapter;
                            // before that the adapter is null and is left alone.
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        playbackService.setPlaylist(currentPlaylist);
                        playbackService.playlistIndex = 0;
                        playbackService.setAutoStart(false);
                    }
                    if (pendingRefresh) {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
                // The indicators are redrawn from the saved preferences, not from the service's
                // own modes.
                updateModeIndicators();
            }

            // Called when the connection is lost unexpectedly, not on unbindService; only the flag
            // is cleared, so playTrack will bind again.
            @Override public void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };

    /** Connects to the cache service. */
    private ServiceConnection cacheConnection =
        new ServiceConnection() {
            @Override public void onServiceConnected(
                    ComponentName className,
                    IBinder serviceObject) {
                LocalBinder binder = (LocalBinder)serviceObject;
                cacheService = (AudioCacheService)binder.serviceRef.get();
                cacheBound = true;
                // Right after binding, the cache service is switched to the cache file named for
                // this activity, before any record lookups by this activity.
                cacheService.switchCache("Audio171516_cache.dat");
            }

            @Override public void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                cacheAccessor = null;
            }
        };

    @Override public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /** {@inheritDoc} */
    @Override protected void onToolbarSwatchReady(int color0, int color1) {
        // A first colour of 0xffffffff leaves toolbarColor and the controls' background untouched;
        // any other value paints the music controls bar.
        if (color0 != 0xffffffff) {
            toolbarColor = color0;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) { controls.setBackgroundColor(toolbarColor); }
        }
        // The second colour goes to applyThemeColors in every case, where 0xffffffff means derive
        // the colours from the toolbar theme instead.
        applyThemeColors(color1);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // EVENT HANDLERS

    /** {@inheritDoc} */
    @Override public void onCreate(Bundle savedInstanceState) {
        // Inflates the music controls, wires buttons and the list, restores dialog and refresh
        // state from the bundle, then gets the playlist in one of three ways: ask the manager to
        // load an expandable list, build it directly from resources, or, when the manager is
        // already busy, wait for its broadcast.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio171516_activity_title);
        // The controls are declared as a ViewStub and inflated here, so they exist before any
        // button lookup below.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id its own layout gives it instead of taking
            // the stub's id.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // If there's a play button, wire it up.
        if (playButton == null) {
            // Buttons found here are kept in fields so updatePlayPauseButtons and applyThemeColors
            // do not search for them again.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) { playButton.setOnClickListener(this); }

        // If there's a pause button, wire it up.
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        // If there's a previous button, wire it up.
        ImageButton button;
        // Previous, next, shuffle and repeat share the onClick dispatch but are not kept in
        // fields.
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) { button.setOnClickListener(this); }

        // If there's a next button, wire it up.
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) { button.setOnClickListener(this); }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) { button.setOnClickListener(this); }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) { button.setOnClickListener(this); }

        // Set up the playlist widget.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Lets the RecyclerView skip resizing itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationIndex starts at -1 on every new instance, so the default is chosen on each
        // creation.
        if (stationIndex == -1) { stationIndex = StationNames.getDefaultIndex(this); }

        boolean trackInfoPending = false;

        // The keys read here must match those written in onSaveInstanceState exactly; a missing
        // scroll offset reads as 0.
        if (savedInstanceState != null) {
            // Check whether we're recreating a previously destroyed instance
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Info counts as pending when a lookup was in flight (its item was saved) or the
            // dialog itself was open; either makes the load below pass a max age of 0 instead of
            // one day.
            trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored through setTrackTitle so statusText and the title view agree.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh flags are restored so onCreateOptionsMenu rebuilds the menu and spinner
            // the same way.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // Create the playlist object. The kind of object created here depends on whether there's
        // a playlist resource defined.
        boolean playlistIsLoading = Audio171516_PlaylistManager.isLoadingOrExpanding(this);
        // When the manager is already loading or expanding, no new request is sent; the list
        // arrives through PlaylistManagerReceiver.
        if (! playlistIsLoading) {
            // Playlist.isExpandable decides from the track types and files arrays; the answer
            // chooses the load path and whether the refresh menu item appears.
            playlistExpandable =
                Playlist.isExpandable(this,
                                  R.array.Audio171516_track_types,
                                  R.array.Audio171516_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The normal max age is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms; 0 is passed
                // while info is showing or pending.
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ?
                                  SAVED_PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // Non-expandable lists are built synchronously from the four string arrays under a
                // fixed playlist key and shown at once through refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = "Audio171516/playlist_644928_550641_171516";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                                   R.array.Audio171516_track_files,
                                   R.array.Audio171516_track_titles,
                                   R.array.Audio171516_track_descriptions,
                                   R.array.Audio171516_track_types);
                trackBuilder.origin = PlaylistOrigin.AUTOMATIC;
                // Modes come from the saved preferences so a rebuilt list keeps the user's last
                // choices.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                currentPlaylist = trackBuilder.build();
                refreshList();
            }
        } else {
            // Only a fresh launch computes expandability here; after recreation the flags restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable =
                    Playlist.isExpandable(this,
                                      R.array.Audio171516_track_types,
                                      R.array.Audio171516_track_files);
            }

            // If the manager is mid-expansion the spinner is requested now; showRefreshProgress
            // defers it until the menu exists.
            if (Audio171516_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set the volume control to control music only.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content banner ad.
        AdManager.setupAds(this,
                        (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation; without a display lastRotation stays -1.
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // 0xffffffff asks applyThemeColors to derive the colours from the toolbar theme;
        // onToolbarSwatchReady may replace them later.
        applyThemeColors(0xffffffff);
    }

    /**
     * Cancels a running info lookup so its callback does not act on a destroyed activity, and
     * forgets the service reference; unbinding is done in onStop.
     */
    @Override protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        playbackService = null;
    }

    /**
     * Binds to the playback service and registers the three broadcast receivers, each only if not
     * already done, so repeated onStart calls do not bind or register twice. onStop undoes each of
     * these.
     */
    @Override protected void onStart() {
        super.onStart();

        // Read on every start so a changed preference takes effect when the user comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bindService while the first connection is still pending.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            // Bind to the playback service.
            Intent serviceIntent = new Intent(
                    "com.pritetix.mihrajanatecha3if.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra(
                    "com.pritetix.mihrajanatecha3if.extra.PLAYER_TYPE",
                    0);
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
            // follows asynchronously, so playbackService is still unset for the rest of this
            // method.
            bindService(
                    serviceIntent,
                    playbackConnection,
                    BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Only broadcasts from senders holding the PLAYBACK_BROADCAST permission reach this
            // receiver.
            IntentFilter audioFilter = new IntentFilter("com.pritetix.mihrajanatecha3if.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pritetix.mihrajanatecha3if.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pritetix.mihrajanatecha3if.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pritetix.mihrajanatecha3if.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pritetix.mihrajanatecha3if.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) { registerReceiver(audioReceiver, audioFilter, "com.pritetix.mihrajanatecha3if.permission.PLAYBACK_BROADCAST", null); }
        }

        if (ringtoneReceiver == null) {
            // Ringtone-service results are received without a sender permission.
            IntentFilter audioFilter = new IntentFilter("com.pritetix.mihrajanatecha3if.SetRingtoneService.RINGTONE_SET");
            audioFilter.addAction("com.pritetix.mihrajanatecha3if.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) { registerReceiver(ringtoneReceiver, audioFilter); }
        }

        if (playlistReceiver == null) {
            // The manager's loaded, not-loaded, saved, expanded and error broadcasts all go to
            // PlaylistManagerReceiver.
            IntentFilter audioFilter = new IntentFilter(
                    "com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction(
                    "com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction(
                    "com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction(
                    "com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction(
                    "com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) { registerReceiver(playlistReceiver, audioFilter); }
        }

        // Before the service connects this only disables the bar; onServiceConnected calls
        // updateSeekBar again once it is bound.
        updateSeekBar();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * On return from the background, an expandable list is brought up to date from the manager's
     * stored status.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refreshAds();

            // EXPANDED triggers a fresh expansion and SAVED a reload with the one-day age limit;
            // any other status does nothing.
            PlaylistStatus status = Audio171516_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(SAVED_PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Saves the scroll position and track state each time the activity leaves the foreground.
     */
    @Override protected void onPause() {
        super.onPause();

        // Save the current position, so we can resume when we come back.
        savePlaylistState();

        // Reset here; onRetainCustomNonConfigurationInstance sets it again when a configuration
        // change follows.
        retainingInstance = false;
    }

    /**
     * Saves an expandable list, cancels the cache sync, unbinds the service, unregisters every
     * receiver onStart registered, and drops cached views.
     */
    @Override protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && (! Audio171516_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // cancel(true) makes the task's loop stop at its next isCancelled check and suppresses
        // onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that is still pending, with serviceBinding true but serviceBound false, is
        // unbound too, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            // Disconnect from the service.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both are looked up again lazily by setTrackTitle and updateSeekBar when null.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressRunning, so onCreateOptionsMenu does not show a spinner requested
        // before the stop.
        hideRefreshProgress();
    }

    /**
     * Writes every key onCreate reads back, so dialog, title and refresh state survive recreation.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is running; its presence on restore counts
        // as pending info.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live ScrollView only while the dialog is showing;
        // otherwise the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /** {@inheritDoc} */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried across a configuration change; onPause resets
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override protected void onUserLeaveHint() {
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the user taps a track in the list.
     */
    @Override public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Called when the user pushes a button.
     */
    @Override public void onClick(View view) {
        // Dispatches on the view id. Play hands the whole list to the service and starts at the
        // list's current index; previous and next go to the service only when it plays this list,
        // otherwise they just move the list's own cursor and redraw.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (playbackService != null) {
                    // The service receives this list first; TRACK_INDEX is the list's current
                    // index, or 0 when there is no list.
                    playbackService.setPlaylist(currentPlaylist);
                    playbackService.playlistIndex = 0;
                    Intent intent = new Intent(playbackService.getPlayAction(), null, this,
                                               playbackService.getClass());
                    intent.putExtra(
                            "com.pritetix.mihrajanatecha3if.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.pritetix.mihrajanatecha3if.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (playbackService != null) {
                    startService(new Intent(playbackService.getPauseAction(), null, this,
                                            playbackService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (playbackService != null) {
                    startService(new Intent(playbackService.getStopAction(), null, this,
                                            playbackService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylistActive also makes sure playbackService is non-null before it is
                // used.
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(playbackService.getPreviousAction(), null, this,
                                            playbackService.getClass()));
                } else if (currentPlaylist != null) {
                    // Without the service on this list only the local cursor moves; nothing starts
                    // playing.
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(playbackService.getNextAction(), null, this,
                                            playbackService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Tapping toggles shuffle; any mode other than SEQUENTIAL counts as on and is
                // switched off.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each time with a toast
                // naming the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Removes the share item when showShareAction is false and the refresh item unless the
        // list needs refreshing; the refresh item is kept in a field so the spinner can be
        // attached to it later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed is shown now.
            if (progressRunning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown, after onCreateDialog on first use. For the
        // info dialog it copies the saved fields into the view; for the progress dialog it starts
        // the lookup whose answer ends in showTrackInfo.
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACKINFO:
            // trackInfoView is null if the dialog was never created in this instance; then nothing
            // is filled.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.
                                                                                 id.
                                                                                 title_text);
                if (titleTextView != null) {
                    // A null or empty title shows a fixed placeholder string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.
                                                         string.
                                                         track_has_no_title));
                    }
                }

                View artistHeaderView = trackInfoView.findViewById(R.id.
                                                                       artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.
                                                                                   id.
                                                                                   artist_text);
                // Each optional section (artist, album, year, stream status, description) shows
                // heading, divider and text together, or hides all three when its field is null or
                // empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeaderView != null) { artistHeaderView.setVisibility(View.VISIBLE); }
                    if (artistDivider != null) { artistDivider.setVisibility(View.VISIBLE); }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeaderView != null) { artistHeaderView.setVisibility(View.GONE); }
                    if (artistDivider != null) { artistDivider.setVisibility(View.GONE); }
                    if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
                }

                View albumHeaderView = trackInfoView.findViewById(R.id.
                                                                       album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.
                                                                                  id.
                                                                                  album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeaderView != null) { albumHeaderView.setVisibility(View.VISIBLE); }
                    if (albumDivider != null) { albumDivider.setVisibility(View.VISIBLE); }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeaderView != null) { albumHeaderView.setVisibility(View.GONE); }
                    if (albumDivider != null) { albumDivider.setVisibility(View.GONE); }
                    if (albumTextView != null) { albumTextView.setVisibility(View.GONE); }
                }

                View yearHeaderView = trackInfoView.findViewById(R.id.
                                                                      year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.
                                                                                 id.
                                                                                 year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeaderView != null) { yearHeaderView.setVisibility(View.VISIBLE); }
                    if (yearDivider != null) { yearDivider.setVisibility(View.VISIBLE); }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeaderView != null) { yearHeaderView.setVisibility(View.GONE); }
                    if (yearDivider != null) { yearDivider.setVisibility(View.GONE); }
                    if (yearTextView != null) { yearTextView.setVisibility(View.GONE); }
                }

                View shoutcastHeaderView = trackInfoView.findViewById(R.id.
                                                                          shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.
                                                                                      id.
                                                                                      shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeaderView != null) { shoutcastHeaderView.setVisibility(View.
                                                                                              VISIBLE); }

                    if (shoutcastDivider != null) { shoutcastDivider.setVisibility(View.VISIBLE); }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeaderView != null) { shoutcastHeaderView.setVisibility(View.GONE); }

                    if (shoutcastDivider != null) { shoutcastDivider.setVisibility(View.GONE); }
                    if (shoutcastTextView != null) { shoutcastTextView.setVisibility(View.GONE); }
                }

                View descriptionHeaderView = trackInfoView.findViewById(R.id.
                                                                            description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.
                                                                         description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.
                                                                                        id.
                                                                                        description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeaderView != null) { descriptionHeaderView.setVisibility(View.
                                                                                                 VISIBLE); }

                    if (descriptionDivider != null) { descriptionDivider.setVisibility(View.VISIBLE); }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.
                                                                                                 id.
                                                                                                 scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to the current content height, so an
                            // immediate call could stop short.
                            scrollView.post(new Runnable() { @Override public void run() {
                                                                 scrollView.
                                                                     scrollTo(
                                                                         0,
                                                                         trackInfoScrollY);
                                                             }
                            }
                            );
                        }
                    }
                } else {
                    if (descriptionHeaderView != null) { descriptionHeaderView.setVisibility(View.GONE); }

                    if (descriptionDivider != null) { descriptionDivider.setVisibility(View.GONE); }
                    if (descriptionTextView != null) { descriptionTextView.setVisibility(View.GONE); }
                }
            }
            break;

        case DIALOG_GET_TRACK_INFO_PROGRESS:
            // The item was set by the context menu or restored from the bundle; null means nothing
            // to look up, and the spinner is removed.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams get a network lookup unless their uri equals lastBadHtml, in which
                // case the dialog opens at once with empty info.
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        // trackInfoTask keeps the running lookup so the cancel listener and
                        // onDestroy can stop it.
                        MediaLookup lookup = new MediaLookup(new TrackLookupListener(this, trackItem));
                        trackInfoTask = lookup;
                        lookup.execute(trackItem.uri);
                    } else {
                        showTrackInfo(
                                trackItem,
                                MediaResult.empty());
                    }
                } else {
                    // Not a stream.
                    pendingTrackItem = trackItem;
                    // Other tracks have their own metadata read: packaged assets through a file
                    // descriptor, anything else through a stream task on the uri.
                    TrackInfoCallback listener = new TrackInfoReceiver(this, trackItem);
                    if (trackItem.isAsset()) {
                        LocalInfoTask accessor = new LocalInfoTask(listener);
                        trackInfoTask = accessor;
                        try {
                            String podcastKey = trackItem.uri;
                            // After a restore the list may still be loading; the manager's list is the one it gets.
                            Playlist folderList = currentPlaylist != null ? currentPlaylist : Audio171516_PlaylistManager.getCurrentPlaylist();
                            String folder = folderList != null ? folderList.folder : null;
                            // Assets sit under the playlist's folder when one is set: folder
                            // "music" and key "a.mp3" open "music/a.mp3"; with a null or empty
                            // folder the key is opened as is.
                            String assetName = folder != null && !"".equals(folder) ?
                                    folder + "/" + podcastKey : podcastKey;
                            // openFd throws for a missing asset or one stored compressed in the
                            // package.
                            accessor.execute(new AssetFileDescriptor[] {
                                                 getAssets().openFd(assetName)});
                        }
                        catch (IOException exception) {
                            // On failure the pending state is cleared and the dialog still opens,
                            // with empty info, from a posted run after this callback returns.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() { @Override public void run() {
                                                                 showTrackInfo(
                                                                     trackItem,
                                                                     MediaResult.empty());
                                                             }
                                }
                                );
                            }
                        }
                    } else {
                        StreamInfoTask accessor = new StreamInfoTask(listener);
                        trackInfoTask = accessor;
                        accessor.execute(trackItem.uri);
                    }
                }
            } else {
                // Posted so the removal runs after onPrepareDialog has returned.
                if (handler != null) { handler.post(new Runnable() { @Override public void run() {
                                                         removeDialog(
                                                             DIALOG_GET_TRACK_INFO_PROGRESS);
                                                     }
                }
                ); }
            }
            break;
        }
    }

    @Override protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused on later shows until removeDialog
        // discards them.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACKINFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState reach into the
                // view.
                trackInfoView =
                    inflater.inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).
                                          setView(trackInfoView).
                                          setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog,
                                                                                                        int id) {
                                                          // Both the OK button and cancelling clear
                                                          // showingTrackInfo, so a recreated activity does not
                                                          // reopen the dialog.
                                                          showingTrackInfo = false;
                                                      }
                                          }
                                          ).setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
                                                                 showingTrackInfo = false;
                                                 }
                                        }
                                        ).create();
                break;

            case DIALOG_GET_TRACK_INFO_PROGRESS:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.
                                                                   getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.
                                                                 OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the lookup, forgets the item and removes
                        // the dialog so the next request builds a fresh one; with no task running
                        // nothing happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }
                }
                }
                ); // Stop the download.
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // The group id carries the action and the item id the track position, which
        // onContextItemSelected decodes. Nothing is added for an invalid position.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Group 6 is track info; groups 1 to 4 below are ringtone, notification sound,
                // alarm and share.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as its flag.
            if ((ringtoneEnabled) && (hasTelephony())) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position and the group id the action. Groups 1 to 3 start
        // the settings-then-storage permission chain, 4 shares, 6 shows info, and 11 to 19 act on
        // the cache or playback of one track.
        boolean processed;
        int position = item.getItemId();
        // An item id of -1 carries no position, so the base class handles it.
        if (position != -1) {
            switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // If system settings are writable the storage permission is requested at once;
                    // otherwise the settings screen is offered first, and onActivityResult
                    // continues the chain with the stored request.
                    if (canWriteSettings()) {
                        requestFilePermission(
                            REQUEST_CODE_SET_RINGTONE,
                            position);
                        break;
                    }
                    requestWriteSettingsPermission(
                        REQUEST_CODE_SET_RINGTONE,
                        position);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestFilePermission(
                            REQUEST_CODE_SET_NOTIFICATION_SOUND,
                            position);
                        break;
                    }
                    requestWriteSettingsPermission(
                        REQUEST_CODE_SET_NOTIFICATION_SOUND,
                        position);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestFilePermission(
                            REQUEST_CODE_SET_ALARM,
                            position);
                        break;
                    }
                    requestWriteSettingsPermission(
                        REQUEST_CODE_SET_ALARM,
                        position);
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem selectedItem =
                            currentPlaylist.getItem(
                                position);
                        if (selectedItem != null) {
                            String nowPlayingText =
                                nowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText =
                                    getString(
                                        R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }

                            // A plain-text ACTION_SEND without a chooser wrapper, so the system
                            // picks or asks for the receiving app.
                            shareIntent = new Intent(
                                    android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                    android.content.Intent.EXTRA_TEXT,
                                    nowPlayingText);
                        } else {
                            // This shouldn't happen, but just in case...
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // This shouldn't happen, but just in case...
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                // Show information about the selected track.
                if (currentPlaylist != null) {
                    AudioItem item0 =
                        currentPlaylist.getItem(position);
                    if (item0 != null) {
                        item0.type.isLiveStream();
                        // Must be set before showDialog, because onPrepareDialog for the progress
                        // dialog reads pendingTrackItem to start the lookup.
                        pendingTrackItem = item0;
                        showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                    }
                }
                break;

            case 11:
                // Download the track into the cache and play it.
                if (currentPlaylist != null) {
                    AudioItem item0 =
                        currentPlaylist.getItem(position);
                    // Only cacheable, non-live tracks can be downloaded.
                    if (item0 != null && item0.isCacheable() &&
                            (! item0.type.isLiveStream())) {
                        // A bound cache service is called directly and the break skips the
                        // fallback; otherwise the same download is requested by starting
                        // AudioCacheService with the uri and an AUTOPLAY flag (true here, false
                        // for group 12).
                        if (cacheService != null) {
                            cacheService.download(item0.uri, false, true);
                            break;
                        }
                        Intent download = new Intent(
                                "com.pritetix.mihrajanatecha3if.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        download.putExtra(
                                "com.pritetix.mihrajanatecha3if.extra.FROM_URI",
                                item0.uri);
                        download.putExtra(
                                "com.pritetix.mihrajanatecha3if.extra.AUTOPLAY",
                                true);
                        startService(download);
                    }
                }
                break;

            case 12:
                // Download the track into the cache without playing it.
                if (currentPlaylist != null) {
                    AudioItem item0 =
                        currentPlaylist.getItem(position);
                    if (item0 != null && item0.isCacheable() &&
                            (! item0.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.download(item0.uri, false, false);
                            break;
                        }
                        Intent download = new Intent(
                                "com.pritetix.mihrajanatecha3if.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        download.putExtra(
                                "com.pritetix.mihrajanatecha3if.extra.FROM_URI",
                                item0.uri);
                        download.putExtra(
                                "com.pritetix.mihrajanatecha3if.extra.AUTOPLAY",
                                false);
                        startService(download);
                    }
                }
                break;

            case 13:
                if ((currentPlaylist != null) && (cacheService != null)) {
                    AudioItem item0 = currentPlaylist.getItem(position);
                    if (item0 != null) {
                        cacheService.cancelDownload(item0.uri);
                    }
                }
                break;

            case 14:
                playTrack(position);
                break;

            case 15:
                playTrack(position);
                break;

            case 16:
                // Pause (16) and stop (17) act only when the service plays this list and the
                // chosen row is its current track.
                if (playbackService != null && currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(playbackService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(position)) {
                    playbackService.playlistIndex = 0;
                    playbackService.setAutoStart(false);
                    startService(new Intent(playbackService.getPauseAction(), null, this,
                                            playbackService.getClass()));
                }
                break;

            case 17:
                if (playbackService != null && currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(playbackService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(position)) {
                    playbackService.playlistIndex = 0;
                    playbackService.setAutoStart(false);
                    startService(new Intent(playbackService.getStopAction(), null, this,
                                            playbackService.getClass()));
                }
                break;

            case 18:
                if (playbackService != null && currentPlaylist != null) {
                    boolean changed;
                    // For the current track of the active list the service seeks to 0 and the
                    // cached position is zeroed; for any other track only the cached position is
                    // zeroed, and only with a bound cache service.
                    if (currentPlaylist.isSamePlaylist(playbackService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(position)) {
                        playbackService.playlistIndex = 0;
                        playbackService.setAutoStart(false);
                        playbackService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(currentPlaylist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(currentPlaylist.getUri(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    // The list is redrawn only when a position was actually reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (currentPlaylist != null) {
                    AudioItem item0 = currentPlaylist.getItem(position);
                    if (item0 != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent carries the uri to AudioCacheService.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item0.uri);
                            break;
                        }
                        Intent delete = new Intent(
                                "com.pritetix.mihrajanatecha3if.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        delete.putExtra(
                                "com.pritetix.mihrajanatecha3if.extra.FROM_URI",
                                item0.uri);
                        startService(delete);
                    }
                }
                break;

            default:
                // Unknown groups return here, skipping processed = true.
                return super.onContextItemSelected(item);
            }
            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /** {@inheritDoc} */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Handles share, stop, refresh, shuffle, repeat and go-to-track; anything left unprocessed
        // goes to the base class.
        boolean processed;

        switch (item.getItemId()) {
        case R.id.share:
            // Share this item so others can listen with you.
            String trackName = "";
            // Share text prefers what the service is playing: its now-playing text unless empty or
            // equal to the no_track string, then a space and the uri when the item allows sharing
            // it.
            if (playbackService != null && playbackService.isPrepared()) {
                // Listening to a specific track.
                String title = playbackService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    String noTrack = getString(R.string.no_track);
                    if (! title.equals(noTrack)) {
                        trackName = getString(R.string.listening_to, title);
                    }
                }
                AudioItem current = playbackService.getCurrentItem();
                if (current != null && current.shouldShareUri()) {
                    if (trackName.length() > 0) { trackName += " "; }
                    trackName += current.uri;
                }
            } else if (currentPlaylist != null &&
                                  currentPlaylist.getCurrentIndex() != -1) {
                // Without a prepared service the list's current track is used, and with neither
                // the station name. Example: no service, no current index and station "X" share
                // the listening_to text for "X".
                AudioItem currentItem =
                    currentPlaylist.getCurrentItem();
                trackName = nowPlayingText(currentItem);
            }
            if (trackName.length() == 0) {
                trackName = getString(R.string.listening_to,
                                            StationNames.getName(this, stationIndex));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
            startActivity(shareIntent);

            processed = true;
            break;

        case R.id.stop:
            if (playbackService != null) {
                startService(new Intent(playbackService.getStopAction(), null, this,
                                        playbackService.getClass()));
            }
            processed = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before the expansion replaces the list, so refreshList
            // can scroll back to it.
            savePlaylistState();
            expandPlaylist();

            processed = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            // false passes the item on to the base class after the mode has been set.
            processed = false; // Use default behavior.
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            processed = false; // Use default behavior.
            break;

        case R.id.repeat_mode_off:
            // Repeat items are handled here only when a list exists; otherwise the base class gets
            // them.
            if (currentPlaylist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                processed = true;
            } else {
                processed = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (currentPlaylist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                processed = true;
            } else {
                processed = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (currentPlaylist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                processed = true;
            } else {
                processed = false;
            }
            break;

        case R.id.goto_current_track:
            // Always shows the no-current-track message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;

        default:
            processed = false;
            break;
        }

        if (! processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /** {@inheritDoc} */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        boolean processed;

        // Checks the submenu entry matching the saved shuffle mode; anything other than SEQUENTIAL
        // checks the On entry.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                MenuItem item = subMenu.findItem(mode == ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId;
                // A mode outside the three known ones checks the Off entry.
                switch (repeatMode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;

                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        processed = super.onPrepareOptionsMenu(menu);

        return processed;
    }

    @Override public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Each sound request continues with setAsSound for the stored track only when the first
        // result is a grant; an empty result array means the request was cancelled.
        switch (requestCode) {
        case REQUEST_CODE_SET_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // The permission was granted.
                setAsSound(
                    pendingTrackIndex,
                    RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_CODE_SET_NOTIFICATION_SOUND:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // The permission was granted.
                setAsSound(
                    pendingTrackIndex,
                    RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_CODE_SET_ALARM:
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // The permission was granted.
                setAsSound(
                    pendingTrackIndex,
                    RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            // Let the super handle it.
            super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults);
            break;
        }

        // Pending state is cleared after every result, granted or not, including codes passed to
        // super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        // Back from the write-settings screen: the result code is not consulted; canWriteSettings
        // is checked directly. If access was granted the chain moves on to the storage permission
        // with the stored request; if not, the request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) &&
                        (pendingTrackIndex != -1)) {
                    requestFilePermission(
                        pendingRequestCode,
                        pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles incoming broadcast messages from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service is unbound or on another playlist, so another
         * list's playback never changes this screen.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isCurrentPlaylistActive()) {
                if ("com.pritetix.mihrajanatecha3if.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.STATE");
                    intent.getIntExtra("com.pritetix.mihrajanatecha3if.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws
                    // on null or any other string.
                    switch (PlaybackState.valueOf(stateName)) {
                    // The title is taken from the service, buttons show pause, blinking stops, and
                    // the bar and time return to 0 before the track starts.
                    case Preparing:
                        if (playbackService != null) {
                            setTrackTitle(playbackService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The title is cleared unless it already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateSeekBar restarts the once-a-second progress polling.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                    }
                    // Every state change redraws the list so rows reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pritetix.mihrajanatecha3if.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing position extra reads as 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.pritetix.mihrajanatecha3if.extra.SEEK_POSITION",
                                                          0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.pritetix.mihrajanatecha3if.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.NOW_PLAYING_TEXT");
                    // Empty or null text becomes no_track; while the service is stopped and a
                    // title other than no_track is showing, the new text is replaced by an empty
                    // title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (playbackService != null && playbackService.getState() == PlaybackState.Stopped && statusText != null &&
                               (! statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.pritetix.mihrajanatecha3if.broadcast.TRACK_CHANGED".equals(action) &&
                           "com.pritetix.mihrajanatecha3if.broadcast.ERROR".equals(action)) {
                    // An error broadcast shows its message in the title line; a null message
                    // leaves the title alone.
                    String errorStr = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.ERROR_MESSAGE");
                    if (errorStr != null) {
                        setTrackTitle(errorStr);
                    }
                }
            }
        }
    }

    /**
     * Handles incoming broadcast messages from the ringtone-service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // Neither the success nor the error broadcast changes anything on screen.
            String action = intent.getAction();
            if (!"com.pritetix.mihrajanatecha3if.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pritetix.mihrajanatecha3if.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles incoming broadcast messages about expanding and saving the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both install the manager's current list with the saved modes,
            // hand it to the service and redraw; LOADED also saves it and restarts the pause
            // blink, EXPANDED hides the spinner. NOT_LOADED falls back to expanding, and ERROR
            // clears the spinner only for ERROR_EXPANDING.
            boolean playbackIsInSync = true;
            String action = intent.getAction();
            if ("com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Judged against the old currentPlaylist, before it is replaced: the flag turns
                // false when the service is missing or holds another playlist, and stays true when
                // the service holds no playlist.
                if ((playbackService == null) ||
                        ((playbackService.getPlaylist() != null) &&
                         (! playbackService.getPlaylist().isSamePlaylist(currentPlaylist)))) {
                    playbackIsInSync = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio171516_PlaylistManager.
                        getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The saved modes override whatever the loaded list carried.
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Hands the list to the service only if the service is not on a different
                    // playlist, keeping the track it plays current in the new list.
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIndicators();
                    // A save request follows each successful load.
                    savePlaylist();

                    // playbackIsInSync true means the service is non-null here, so the call cannot
                    // hit a missing service.
                    if (playbackIsInSync) {
                        playbackService.setPlaylist(currentPlaylist);
                        playbackService.playlistIndex = 0;
                    }
                    // Syncs the bar now that the service may be on the new list.
                    updateSeekBar();

                    if (playbackService != null && isCurrentPlaylistActive() &&
                            playbackService.getState() == PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                           .equals(action)) {
                // A list that could not be loaded is rebuilt from the resources by expansion
                // instead.
                expandPlaylist();
            } else if ("com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                           .equals(action)) {
                if ((playbackService == null) ||
                        ((playbackService.getPlaylist() != null) &&
                         (! playbackService.getPlaylist().isSamePlaylist(currentPlaylist)))) {
                    playbackIsInSync = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio171516_PlaylistManager.
                        getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIndicators();
                    if (playbackIsInSync) {
                        playbackService.setPlaylist(currentPlaylist);
                        playbackService.playlistIndex = 0;
                    }
                }
                // The spinner is hidden even when no list came back.
                hideRefreshProgress();
            } else if (!"com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.broadcast.PLAYLIST_SAVED"
                           .equals(action) &&
                       "com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.broadcast.ERROR"
                           .equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect.
                String statusString =
                    intent.getStringExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.
                            valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives updates about items that are in the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Gets the text to share for this item.
     *
     * @param item The item to share.
     *
     * @return The formatted text to share.
     */
    private String nowPlayingText(AudioItem item) {
        // Builds the share text for one track. Example: title "Song", album "LP", no artist and
        // year "1999" give "Song (LP, 1999)", then a space and the uri when the item allows
        // sharing it. Without a title the uri alone is used. The result always goes through the
        // listening_to format, even when empty.
        String nowPlayingText = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlayingText = item.title;
                String album = item.album;
                String artist = item.artist;
                String yearString = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYearString = yearString != null &&
                                                        yearString.
                                                                length() > 0;
                // The details list album, artist and year in that order, comma-separated, skipping
                // empty ones; with none of them no parentheses are added.
                if (hasAlbum || hasArtist || hasYearString) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYearString) {
                            nowPlayingText += ", " + yearString;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYearString) {
                            nowPlayingText += ", " + yearString;
                        }
                    } else if (hasYearString) {
                        nowPlayingText += yearString;
                    }
                    nowPlayingText += ")";
                }
                if (item.shouldShareUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // The item's title didn't have data. Use the file path instead.
                String path = item.uri;
                // A null or empty uri leaves the text empty.
                if (path != null && path.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    // PRIVATE METHODS

    /**
     * Shows a dialog that lets the user grant access to external storage to be able to set
     * the current item as a ringtone, alarm, or notification sound.
     *
     * @param requestCode The kind of permission to request.
     * @param trackIndex The index of the track to set the sound to.
     */
    private void requestFilePermission(int requestCode, int trackIndex) {
        // Stored first because the answer arrives later in onRequestPermissionsResult or a dialog
        // listener.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // When storage writing is already granted the else branch runs setAsSound at once and
        // clears the pending state.
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When Android says a rationale is due, an explanation dialog comes first; only
                // its OK button makes the system request, using the stored request code.
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the direct OS permission request.
                                // After the user responds to the permission grant or denial, the
                                // override of onRequestPermissionsResult executes.
                                ActivityCompat.requestPermissions(
                                    Audio171516.this,
                                    new String[] {
                                        android.Manifest.
                                            permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        // Back press or touching outside the dialog also drops the pending
                        // request.
                        @Override public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                showPermissionDialog(
                    getString(R.
                                   string.
                                   file_save_permission_request),
                    listener,
                    cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                // After the user responds to the permission grant or denial, the override of
                // onRequestPermissionsResult executes.
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                        android.Manifest.
                            permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // The permission is already granted.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after the direct call, since no asynchronous answer will follow.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a dialog that lets the user grant permission to write system settings to be able to
     * set the current item as a ringtone, alarm, or notification sound.
     *
     * @param requestCode The kind of permission to request.
     * @param trackIndex The index of the track to set the sound to.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stores the request and asks the user through a dialog; OK opens the system
        // write-settings screen for this package, and onActivityResult with
        // REQUEST_CODE_WRITE_SETTINGS resumes the chain.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Show the system settings screen.
                        // After the user responds, the override of onActivityResult executes.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the screen for this app directly rather than the
                        // list of all apps.
                        intent.setData(Uri.parse("package:com.pritetix.mihrajanatecha3if"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            };
        // Dismissing the dialog without a button drops the pending request.
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };
        showPermissionDialog(
            getString(R.
                           string.
                           write_settings_permission_request),
            listener,
            cancelListener);
    }

    /**
     * Checks whether this app can write settings, and therefore can set the ringtone, alarm, or
     * notification sound.
     *
     * Returns true if the app can write settings, else false.
     */
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check here and true is returned; from 23 on
        // Settings.System.canWrite gives the answer.
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Displays a dialog to inform the user that the app needs a permission to
     * set a ringtone, notification sound, or alarm.
     */
    private void showPermissionDialog(
          String prompt,
          DialogInterface.OnClickListener listener,
          DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).
                                      setPositiveButton(android.R.string.ok, listener).
                                      setNegativeButton(android.R.string.cancel, listener).
                                      setOnCancelListener(cancelListener).
                                      create().show();
    }

    /**
     * Resets the state of the play and pause buttons.
     *
     * @param startPlaying if true, then the player has started and we're in the playing state;
     *                     if false, then we're either not getting ready to play or in the
     *                     playing state.
     */
    private void updatePlayPauseButtons(boolean startPlaying) {
        // Pause shows only when playing was reported and the service is on this list; in every
        // other case Play shows, so at most one of the two is visible.
        boolean isCurrentPlaylist = startPlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Indicates whether the cached file for the given key exists. */
    private static boolean cachedFileExists(Audio171516 activity, String podcastKey) {
        // False when the service is missing or the key is null or empty; otherwise the cache
        // service's path for the key is checked on disk. Static so the background task can pass in
        // the activity it holds.
        return activity.cacheService != null && podcastKey != null && podcastKey.length() > 0 &&
               new File(activity.cacheService.getPath(podcastKey)).exists();
    }

    /** The lookup is over: nothing is pending any more. */
    void finishTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** The info fields are set: the dialog shows them from the top. */
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The dialog's views are filled from the info fields when it is shown (onPrepareDialog), so
     * there is nothing to prepare here.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Shows the track info dialog for the given item.
     *
     * @param item The item to show info for.
     * @param info The stream info, if any.
     */
    void showTrackInfo(
                final AudioItem item,
                final MediaResult info) {
        // Pending state is cleared at once; the rest is posted through the handler so the dialog
        // work runs on the UI thread. It removes the spinner, fills the info fields and shows the
        // info dialog.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        String lineSeparator = System.getProperty("line.separator");
                        // An identity comparison: only the shared empty instance counts as no
                        // result.
                        if ((info != null) &&
                                (info != MediaResult.empty())) {
                            // A stream title goes under the item title after a blank line:
                            // "Station" and "Song" give "Station", two line separators, then
                            // "Song".
                            if ((info.getTitle().length()) > 0) {
                                trackInfoTitle = item.title +
                                                lineSeparator +
                                                lineSeparator +
                                                info.getTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            String shoutcastStatus;
                            // Any nonzero onlineStatus reads as online.
                            if (info.onlineStatus != 0) {
                                shoutcastStatus =
                                    getString(R.string.metadata_status_online);
                            } else {
                                shoutcastStatus =
                                    getString(R.string.metadata_status_offline);
                            }
                            // Five lines: status, current and unique listeners, peak, maximum and
                            // bitrate, each from a format string resource.
                            trackInfoShoutcast =
                                    shoutcastStatus +
                                    lineSeparator +
                                    getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) +
                                    lineSeparator +
                                    getString(
                                        R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                    lineSeparator +
                                    getString(
                                        R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                    lineSeparator +
                                    getString(
                                        R.string.metadata_bitrate,
                                        info.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year are emptied, so onPrepareDialog hides those
                        // sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // New info starts the dialog at the top.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACKINFO);

                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    /** Indicates whether the link differs from the last one recorded as bad. */
    private boolean isNewHtml(String podcastKey) {
        // False for null and for the uri recorded in lastBadHtml; the live-stream branch of
        // onPrepareDialog skips the network lookup when it is false.
        return (podcastKey != null) && (! podcastKey.equals(lastBadHtml));
    }

    /**
     * Makes the playback service use the given playlist, keeping the track it is playing.
     *
     * @param playlist The playlist to hand to the service.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Hands a new list to the service while keeping the service's current track: when the
        // service plays another object of the same playlist, that track is located in the new list
        // and made current there.
        if (playbackService != null && playlist != null) {
            Playlist servicePlaylist = playbackService.getPlaylist();
            // A service with no playlist simply receives the new one.
            if (servicePlaylist != null) {
                Playlist.initialize();
                // When the service already holds the activity's current list nothing needs
                // remapping; only its state is copied.
                if (! servicePlaylist.isSameAs(currentPlaylist)) {
                    // A service on a different playlist leaves the method without setPlaylist, so
                    // its playback is untouched.
                    if (! servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // reports as current. Example: index 3 holds X but the service plays Y, so Y
                    // is looked up in the new list, first by item and then by uri.
                    if (index == -1 ||
                            ! AudioItem.isSame(servicePlaylist.getItem(index),
                                                  playbackService.getCurrentItem())) {
                        AudioItem current = playbackService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A track not found (-1) leaves the new list's current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list carries the service's playback state, which savePlaylistState
                // stores later.
                playlist.playerState = playbackService.getState();
            }
            playbackService.setPlaylist(playlist);
            playbackService.playlistIndex = 0;
        }
    }

    /**
     * Sets the title of the track or what the player is doing.
     *
     * @param title The current player status or track.
     */
    private void setTrackTitle(String title) {
        // statusText is kept even without a view, so it survives in the bundle and feeds the
        // Stopped-state title checks.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the text to display for the current position in the stream.
     *
     * @param timeText The time at the current stream position.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Sets the text to display for the total time of the stream.
     *
     * @param timeText The time at the end of the stream.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /** Resets the shuffle indicator to match the current playlist. */
    private void setShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            // SHUFFLE only recolours and keeps the drawable the view already shows.
            case SHUFFLE:
                shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the shuffle mode of the appropriate playlist.
     *
     * @param mode Either SEQUENTIAL or SHUFFLE.
     * @param msg  If not null, a message to display in a toast.
     */
    private void setShuffleMode(ShuffleMode mode, String msg) {
        // Applies the mode to the activity's list and the service's list, saves it under
        // PLAYLIST_MODE, and shows the message if one is given.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = (playbackService != null) ?
            playbackService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only when its order differs from the activity's freshly
            // shuffled list, or when there is no activity list; when both share one object it is
            // not shuffled twice.
            if (mode == ShuffleMode.SHUFFLE &&
                    (currentPlaylist != null ? ! servicePlaylist.hasSameOrder(currentPlaylist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        setShuffleIndicator(mode);

        SharedPreferences prefs =
            getSharedPreferences(
                "com.pritetix.mihrajanatecha3if.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                    "PLAYLIST_MODE",
                    mode.name());
                // commit writes to disk before returning.
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /** Resets the repeat indicator to match the current playlist. */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            // Only ONE_TRACK uses the repeat-one icon; ALL_TRACKS uses the plain icon in the
            // active colour and OFF in the inactive one.
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /** Updates the shuffle and repeat indicators from the saved modes. */
    private void updateModeIndicators() {
        // Both indicators follow the saved preferences, not the playlist fields.
        setShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Sets the repeat mode of the appropriate playlist.
     *
     * @param mode OFF, ONE_TRACK or ALL_TRACKS.
     * @param msg  If not null, a message to display in a toast.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        // The service gets the mode directly; the list field is set as well so a later hand-off
        // carries it. The mode is saved under REPEAT_MODE.
        if (playbackService != null) {
            playbackService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs =
            getSharedPreferences(
                "com.pritetix.mihrajanatecha3if.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                    "REPEAT_MODE",
                    mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /** Shows a message, using the same toast object that we've reused before. */
    private void showToast(String msg) {
        // One Toast is reused, so rapid taps replace the shown text instead of queueing new
        // toasts; null or empty messages are ignored.
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast =
                    Toast.makeText(
                        this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Gets the repeat mode from the saved preferences, falling back to the playlist or service.
     *
     * Returns the repeat mode.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs =
            getSharedPreferences(
                "com.pritetix.mihrajanatecha3if.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            // The stored name must match a RepeatMode constant, since Enum.valueOf throws
            // otherwise; with nothing stored, OFF is used.
            mode =
                RepeatMode.
                    valueOf(
                        prefs.getString(
                            "REPEAT_MODE",
                            RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (playbackService != null) {
                mode = playbackService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Gets the shuffle mode from the saved preferences, falling back to the playlist or service.
     *
     * Returns the shuffle mode.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs =
            getSharedPreferences(
                "com.pritetix.mihrajanatecha3if.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            // The stored name must match a ShuffleMode constant, since Enum.valueOf throws
            // otherwise; with nothing stored, SEQUENTIAL is used.
            mode =
                ShuffleMode.
                    valueOf(
                        prefs.getString(
                            "PLAYLIST_MODE",
                            ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (playbackService != null) {
                mode = playbackService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /** Saves information about our position in the active playlist. */
    private void savePlaylistState() {
        // Writes to the activity's own preferences (getPreferences), separate from the named file
        // holding the modes. Nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION, such as with an empty list,
            // becomes 0. refreshList scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) { index = 0; }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Player state and current index are stored only when a list exists.
                    if (currentPlaylist != null) {
                        editor.putString(
                            "playerState",
                            currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Indicates whether the playback service is using the current playlist. */
    private boolean isCurrentPlaylistActive() {
        // Gates every audio-service broadcast and most controls; false whenever the service is
        // unbound or holds another playlist.
        return
            (playbackService != null) &&
            (currentPlaylist != null) &&
            (currentPlaylist.isSamePlaylist(playbackService.getPlaylist()));
    }

    /** Indicates whether the device has a phone radio. */
    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE means the device
        // has no phone radio.
        boolean sim = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                sim = true;
            } else {
                sim = false;
            }
        }

        return sim;
    }

    /** Starts the playlist loading service. */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        // Asks the manager to read the JSON playlist file, with the age limit in milliseconds
        // passed as an extra; the answer comes back by broadcast to PlaylistManagerReceiver.
        Intent loadIntent = new Intent(
                "com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.action.LOAD",
                null,
                this,
                Audio171516_PlaylistManager.class);
        loadIntent.putExtra(
            "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME",
            "Audio171516_playlist.json");
        loadIntent.putExtra(
            "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.MAX_AGE_MILLISECS",
               maxAgeMillisecs);
        startService(loadIntent);
    }

    /** Starts expanding the playlist in the playlist manager service. */
    private void expandPlaylist() {
        Intent expandIntent =
            new Intent(
                "com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio171516_PlaylistManager.class);
        // Seeds the manager with a list built from only the fixed key, origin, current modes and
        // class name, then asks it to expand the four resource arrays into it and save the result
        // to the JSON file.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio171516/playlist_644928_550641_171516";
        builder.origin = PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio171516_PlaylistManager.
                setCurrentPlaylist(builder.build());
        expandIntent.putExtra(
            "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILES_RES_ID",
               R.array.Audio171516_track_files);
        expandIntent.putExtra(
            "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.TITLES_RES_ID",
               R.array.Audio171516_track_titles);
        expandIntent.putExtra(
            "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
               R.array.Audio171516_track_descriptions);
        expandIntent.putExtra(
            "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.TRACK_TYPES_RES_ID",
               R.array.Audio171516_track_types);
        expandIntent.putExtra(
            "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME",
            "Audio171516_playlist.json");
        expandIntent.putExtra(
            "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
               true);
        startService(expandIntent);
        // The spinner stays until an EXPANDED broadcast or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    /** Starts the playlist saving service. */
    private void savePlaylist() {
        // The list travels through the manager's static holder, not the intent; only the file name
        // is an extra. The holder is shared, so this replaces whatever list it held.
        Intent saveIntent = new Intent(
                "com.pritetix.mihrajanatecha3if.Audio171516.PlaylistManager.action.SAVE",
                null,
                this,
                Audio171516_PlaylistManager.class);
        saveIntent.putExtra(
            "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME",
            "Audio171516_playlist.json");
        Audio171516_PlaylistManager.
                setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /** Sets the selected item as an alarm, ringtone, or notification sound. */
    private void setAsSound(int trackIndex, int soundType) {
        // Checks in order that external storage is mounted, a list exists, the index is valid, the
        // track is not a live stream, and, for a ringtone, that a phone radio exists; each failure
        // shows a toast. Only then does SetRingtoneService get the item, the list's folder and the
        // sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selectedItem = null;
            if (currentPlaylist != null) {
                // An invalid index leaves selectedItem null and leads to the could-not-get-item
                // toast.
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    selectedItem =
                        currentPlaylist.getItem(
                            trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // Can't set streams; only downloaded files.
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                soundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    } else if (! (hasTelephony()) &&
                                   (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtone = new Intent(
                                this,
                                SetRingtoneService.class);
                        setRingtone.putExtra(
                     "com.pritetix.mihrajanatecha3if.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        setRingtone.putExtra(
                   "com.pritetix.mihrajanatecha3if.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        setRingtone.putExtra(
                    "com.pritetix.mihrajanatecha3if.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(setRingtone);
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    soundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the human-readable name of the specified ringtone, alarm, or notification type.
     *
     * @param soundType An opaque id for the sound type (e.g., alarm, ringtone).
     *
     * @return The human-readable name of the type of sound, e.g., alarm or ringtone.
     */
    private String soundTypeName(int soundType) {
        String typeName;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return typeName;
    }

    /** Starts playing the track at the given index. */
    private void playTrack(int trackIndex) {
        // Moves the list's cursor, then, if the adapter has an item at that row and a service
        // reference exists, hands the whole list to the service and starts playback at the index.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        // The cast requires that refreshList installed a PlaylistAdapter; with no adapter nothing
        // plays.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter == null) ? null : (AudioItem) adapter.getItem(trackIndex);

        if (item != null && playbackService != null) {
            playbackService.setPlaylist(currentPlaylist);
            playbackService.playlistIndex = 0;
            playbackService.setAutoStart(false);
            Intent intent = new Intent(playbackService.getPlayAction(), null, this,
                                       playbackService.getClass());
            intent.putExtra(
                    "com.pritetix.mihrajanatecha3if.extra.TRACK_INDEX",
                    trackIndex);
            startService(intent);
            // Dropping the title view makes updateSeekBar find it again and set the now-playing
            // text.
            trackTitleView = null;
            // When the connection was lost, the same play intent is used to bind again; otherwise
            // the bar is synced at once.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /** Updates the seek bar and the time display from the playback service. */
    private void updateSeekBar() {
        // Found afresh each call. The bar is enabled and synced only while the service plays this
        // list; otherwise it is disabled.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playbackService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                // Prepared: the maximum is the duration, progress and times come from the service
                // (-1 shows 0:00), and the once-a-second updater is posted while playing.
                // Unprepared: progress is set to 0.
                if (playbackService.isPrepared()) {
                    seekBar.setMax(playbackService.getDuration());
                    // A null title view means the title has not been set since the view was
                    // dropped, so it is refreshed from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(playbackService.getNowPlayingText());
                    }
                    int position = playbackService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = playbackService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (playbackService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_TIMEOUT);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Set up the seekbar, which moves as the file plays.
                seekBar.setOnSeekBarChangeListener(
                     new SeekBar.OnSeekBarChangeListener() {
                             // Only user drags seek, and only while the service plays this list;
                             // the time text follows the drag either way.
                             @Override public void onProgressChanged(
                                     SeekBar seekBar,
                                     int progress,
                                     boolean fromUser) {
                                 if (fromUser && (playbackService != null)) {
                                     if (isCurrentPlaylistActive()) {
                                         playbackService.seekTo(progress);
                                     }
                                     setCurrentTimeText(TimeFormatter.format(progress));
                                 }
                             }
                             @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                             @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                         }
                     );
                // Buttons follow the service's playing flag.
                updatePlayPauseButtons(playbackService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /** Moves the seek bar and the time display back to the start. */
    private void resetSeekBar() {
        // Resets bar and time text without asking the service.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /** Starts flashing the time indicator. */
    private void startTimeBlink() {
        // Each tick of the blinker toggles the time view, as the runnable above defines.
        if (blinker != null) {
            blinker.start();
        }
    }

    /** Stops flashing the time indicator and shows it. */
    private void stopTimeBlink() {
        // Needs both the blinker and the time view; stopping also forces the view visible so the
        // blink never ends on the hidden phase.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Applies theme colors. */
    private void applyThemeColors(int color) {
        // 0xffffffff means use the contrast colour of the toolbar theme's colour; any other value
        // is used as is. With that value and no toolbar theme the previous active colour is kept.
        if (color == 0xffffffff) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        // The inactive colour is derived from the toolbar colour and the active one; with no
        // toolbar theme both are the same.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this, toolbarTheme),
                                                         activeColor);
        }

        // Playback controls and texts take the active colour; the shuffle and repeat indicators
        // start in the inactive colour until updateModeIndicators recolours them.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /** Shows the refresh progress indicator, or remembers to show it once the menu is ready. */
    private void showRefreshProgress() {
        // With the menu item present, the spinner replaces it at once and nothing stays pending;
        // otherwise progressRunning asks onCreateOptionsMenu to show it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /** Clears the refresh progress indicator. */
    private void hideRefreshProgress() {
        // Clears the spinner and any pending request for one.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRunning = false;
    }

    /** Refreshes the list with info for the current playlist. */
    private void refreshList() {
        // Creates the adapter on first use, with this activity passed as context and for the
        // adapter's callback interfaces; after that only the list is swapped. Nothing happens
        // before the list view exists.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                                                this,
                                                this,
                                                this,
                                                currentPlaylist,
                                                R.layout.audio_list_row_audio171516));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) { adapter.setPlaylist(currentPlaylist); }
            }
            // Scroll the list to where it was last left.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls to the row savePlaylistState stored, or to row 0 when nothing was saved.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingRefresh && currentPlaylist != null &&
                    playbackService != null) {
                boolean isSamePlaylist = currentPlaylist.isSamePlaylist(playbackService.getPlaylist());
                if (playbackService.isStopped() || (playbackService.isPaused() && (! isSamePlaylist))) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }
}
