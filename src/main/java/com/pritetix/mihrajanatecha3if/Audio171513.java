/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, then
 * reflects the service's broadcasts in the buttons, seek bar and title. A playlist that can be
 * expanded is loaded, rebuilt and saved by the playlist manager service. The manager hands the
 * playlist back through a static slot and a broadcast, and the receiver swaps it in and resyncs
 * the service. Binding and receiver registration start in onStart and are undone in onStop.
 * Context menu actions can fetch track info into a dialog, or set a track as a system sound after
 * a settings and storage permission flow.
 */
package com.pritetix.mihrajanatecha3if;

import android.Manifest;
import android.app.Activity;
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

import java.io.File;
import java.io.IOException;

public class Audio171513 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    /**
     * Assigned in onCreate. Its adapter is later read by click handlers, broadcast receivers and
     * the service connection, none of which can run before onCreate.
     */
    protected RecyclerView recyclerView;
    /**
     * Vertical list layout. savePreferences reads the first fully visible row from it, and
     * refreshList scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Runs in the background over the host's playlist and brings the cache service's per-track
     * records in line with playback. Pinned entries are unpinned when deleteFiles is false or
     * their cached file is gone. Queued cacheable non-live tracks are downloaded when
     * downloadFiles is true. PLAYING or STREAMING marks are reset to STOPPED on every track except
     * the one the service is playing from this same playlist, and that track then gets STREAMING,
     * PLAYING or PAUSED from the service state. Without an audio service only the unpin pass runs,
     * and the Boolean result tells onPostExecute whether to redraw.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list this task works on. It has to be assigned
         * before execute, because doInBackground dereferences it straight away.
         */
        Audio171513 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean listModified = false;
            if (host.playlist != null && host.cacheService != null) {
                // Both flags come from NetworkState and are read once, so every item in the pass
                // is judged against the same pair of values.
                boolean deleteFiles = NetworkState.isWifiAvailable();
                boolean downloadFiles = NetworkState.isCacheWifiOnly();
                if (host.audioService != null) {
                    // The service's current item counts only when the service plays this same
                    // playlist. Otherwise runningItem is AudioItem.empty(), and isCurrent is only
                    // used together with playingSamePlaylist, which is then false.
                    boolean playingSamePlaylist = host.playlist.isSamePlaylist(host.audioService
                            .getPlaylist());
                    AudioItem runningItem = playingSamePlaylist ? host.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = host.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked before each item, so cancel(true) from onStop ends the pass
                        // between items instead of after the whole list.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(runningItem);
                            // Items without a cache record skip the pin and queue rules, but the
                            // current item can still have a playback status set further down.
                            if (host.cacheService.contains(url)) {
                                CacheItem cacheItem = host.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    // A pinned entry stays pinned only while deleteFiles is true
                                    // and its file exists at the cache path (see cacheFileExists).
                                    // If either condition fails, the entry is unpinned and the
                                    // list is marked changed.
                                    if (!deleteFiles || !host.cacheFileExists(url)) {
                                        host.cacheService.setPinned(url, false);
                                        listModified = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A download starts only for a QUEUED entry while downloadFiles is
                                // true, and only for a track that is cacheable and not a live
                                // stream.
                                if (downloadFiles && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        host.cacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state ==
                                        CacheItem.CacheState.STREAMING) {
                                    // Clears a stale playing mark. For example, if track 3 is
                                    // still marked PLAYING while the service has moved to track 4
                                    // of this list, or to another list, track 3 is reset to
                                    // STOPPED.
                                    if (!playingSamePlaylist || !isCurrent) {
                                        host.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        listModified = true;
                                    }
                                }
                            }
                            // The current item of the shared playlist takes its status from the
                            // service. Streaming takes precedence over playing, paused applies
                            // only when not playing, and a stopped service leaves the status as it
                            // was.
                            if (playingSamePlaylist) {
                                if (isCurrent) {
                                    if (host.audioService.isPlaying()) {
                                        if (host.audioService.isStreaming()) {
                                            host.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                            listModified = true;
                                        } else {
                                            host.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                            listModified = true;
                                        }
                                    } else if (host.audioService.isPaused()) {
                                        host.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        listModified = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, statuses are left alone and only the unpin rule from
                    // above runs.
                    int count = host.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (host.cacheService.contains(url)) {
                                CacheItem cacheItem = host.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!deleteFiles || !host.cacheFileExists(url)) {
                                        host.cacheService.setPinned(url, false);
                                        listModified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // True whenever any setPinned or setStatus call was made, even one that wrote the
            // value the entry already had.
            return listModified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground decides the redraw. A cancelled task or a missing
            // list view skips it.
            Boolean listModified = (Boolean) result;
            if (!isCancelled() && listModified && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Left empty: a cancelled pass keeps whatever cache changes it already made and does not
         * redraw the list.
         */
        @Override
        protected final void onCancelled() {

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Settings.System.canWrite exists from API 23. On older versions the right is treated as
     * granted, so the sound flow goes straight to the storage permission step.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }

    /**
     * One listener serves both buttons, so it must switch on the which argument. The cancel
     * listener covers dismissals that press neither button, such as the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * First step of the sound flow when system settings cannot be written. It stores the sound
     * type and track, then asks the user to open the system write-settings screen. OK launches
     * that screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult picks the
     * stored pair back up. Cancel, any other button, or dismissing the dialog resets both fields
     * to -1, so a later result finds nothing pending.
     */
    private void requestWriteSettingsAndSet(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackId = trackIndex;
        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings toggle for this app's package
                        // instead of the general list.
                        intent.setData(Uri.parse("package:com.pritetix.mihrajanatecha3if"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackId = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackId = -1;
            }
        };
        String requestText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(requestText, clickHandler, cancelHandler);
    }

    /**
     * A TelephonyManager that reports PHONE_TYPE_NONE means no phone radio, so the ringtone entry
     * and action are refused. When the service cannot be obtained at all, a phone is assumed
     * rather than hiding the option.
     */
    private boolean hasPhoneRadio() {
        boolean hasPhone = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * Second step of the sound flow. If WRITE_EXTERNAL_STORAGE is already granted, it calls
     * setAsSound at once and clears the pending pair. Otherwise it requests the permission with
     * the sound type as the request code, so onRequestPermissionsResult can tell which sound to
     * set and read the track from pendingTrackId. When the platform asks for a rationale, a
     * confirm dialog comes first, and only its OK button issues the request.
     */
    private void requestWriteStorageAndSet(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackId = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackId = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode was set to type at the top, so this request code
                            // matches the one the direct path below uses.
                            ActivityCompat
                                    .requestPermissions(
                                            Audio171513.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackId = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackId = -1;
                }
            };
            // Cancelling the rationale dialog, or pressing anything but OK, clears the pending
            // pair so no stale sound is set later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.
                String requestText = getString(R.string.file_save_permission_request);
                showConfirmDialog(requestText, okClickListener, cancelListener);
            } else {
                ActivityCompat
                        .requestPermissions(
                                Audio171513.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type);
            }
        } else {
            // Permission has already been granted.
            switch (type) {
                // Request codes map one to one onto RingtoneManager types. Any other value does
                // nothing here but still clears the pending pair below.
                case REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackId = -1;
        }
    }

    /**
     * Label used in toasts. Only TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE are valid, and
     * any other value throws IllegalArgumentException, so the setAsSound error paths must not be
     * reached with another type.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * The checks run in a fixed order, and each failure ends in its own toast: external storage
     * must be mounted, a playlist must exist, trackIndex must be valid, the item must not be a
     * live stream, and a ringtone also needs a phone radio. Only after all of these is
     * SetRingtoneService started with the item, the playlist's folder and the sound type. Its
     * RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                // An out-of-range index becomes null, so it gets the same could-not-get-item toast
                // as a missing item.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pritetix.mihrajanatecha3if.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pritetix.mihrajanatecha3if.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.pritetix.mihrajanatecha3if.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file. maxAgeMillis is passed
     * through unchanged: 0 from onCreate while track info is shown or restored, and
     * PLAYLIST_MAX_AGE_MILLISECS otherwise. The outcome arrives later as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.action.LOAD",
                null,
                this,
                Audio171513_PlaylistManager.class);
        intent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME",
                SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist object itself goes into the manager's static slot before the service is
     * started. The intent carries only the action and the file name. The PLAYLIST_SAVED broadcast
     * that may follow has no effect in PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.action.SAVE",
                null,
                this,
                Audio171513_PlaylistManager.class);
        intent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME",
                SAVED_PLAYLIST_FILENAME);
        Audio171513_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns false for a null url. Otherwise it returns true unless url equals lastHtml, so while
     * lastHtml is null every non-null url counts as different.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    // The info fields are set: the dialog shows them from the top
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    // The dialog's views are filled from the info fields when it is shown (onPrepareDialog), so
    // there is nothing more to refresh here
    void refreshTrackInfoView() {
    }

    /**
     * Final step of a track info fetch. It clears the running task and the pending item first. It
     * then posts the dialog work to handler, so that work runs on the handler's thread whichever
     * thread called this method. The posted code closes the progress dialog, fills the trackInfo
     * fields from item and, when info holds data, from the stream statistics. It then sets
     * showingTrackInfo and shows AUDIO_INFO_DIALOG, whose onPrepareDialog copies the fields into
     * the views.
     */
    void showTrackInfo(final AudioItem item, final MediaResult info) {
        this.infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        public void run() {
                            Audio171513.this.removeDialog(AUDIO_FETCH_INFO_DIALOG);
                            // A result equal to MediaResult.empty() is handled like null: only the
                            // item's title and description are shown.
                            if (info != null && info != MediaResult.empty()) {
                                String nl = System.getProperty("line.separator");
                                // Example: item title "Station" with info title "Song" gives
                                // "Station", two line separators, then "Song". An empty info title
                                // leaves just "Station".
                                if (info.getTitle().length() > 0) {
                                    trackInfoTitle = item.title + nl + nl + info.getTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                // An onlineStatus of 0 selects the offline text, and any other
                                // value the online text. The current and unique listener counts,
                                // peak, maximum and bitrate follow, one per line, each formatted
                                // by its string resource.
                                trackInfoShoutcast = (info.onlineStatus != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        nl +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                            } else {
                                // No metadata available: show just the title.
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // Artist, album and year are blanked here, so onPrepareDialog hides
                            // those three sections for dialogs filled by this method.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            Audio171513.this.showDialog(AUDIO_INFO_DIALOG);
                            String url = item.uri;
                            isDifferentFromLastHtml(url);
                        }
                    }
            );
        }
    }

    /**
     * SHUFFLE tints whatever icon is already set with the accent color. SEQUENTIAL and any other
     * value reset the shuffle icon and tint it muted. Nothing happens if the layout has no shuffle
     * indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Writes the mode into both the activity's playlist and the service's playlist, refreshes the
     * indicator, stores the mode name in the shared preferences file and shows the toast.
     * Switching to SHUFFLE shuffles the activity's list. The service's list is shuffled as well
     * when hasSameOrder reports that its order differs from the activity's list, or when the
     * activity has no list. A null or empty toast shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                // getShuffleMode reads this stored name, so the preference, not the playlist
                // field, is what later clicks and menus see.
                prefsEditor.putString(PLAYLIST_SHUFFLE_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
     * the accent color. OFF and any other value show the plain icon tinted muted.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through its own setRepeatMode instead of a write
     * to its playlist field. The activity's playlist, the indicator and the stored preference
     * follow, and getRepeatMode returns the stored name afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The stored preference decides, with SEQUENTIAL when nothing was saved. Enum.valueOf never
     * returns null, so the fallbacks to the playlist, the service and finally SEQUENTIAL only run
     * when no preferences object is returned. A stored name that is not a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
        if (preferences != null) {
            String shuffleText = preferences.getString(PLAYLIST_SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleText);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default. Example: with nothing saved the
     * result is OFF, and a saved "ALL_TRACKS" gives ALL_TRACKS whatever the playlist's own field
     * holds.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
        if (preferences != null) {
            String repeatText = preferences.getString(PLAYLIST_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatText);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The resource array of activity class names is handed to the base class as this screen's
     * possible parents.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio171513.parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Exactly one of the two buttons ends up visible. Pause shows only when isPlaying is true and
     * the service is playing this screen's playlist, and play shows in every other case, including
     * while another playlist plays. Both views are looked up on first use and then kept in their
     * fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseForCurrentPlaylist = isPlaying && isPlaybackOfCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseForCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseForCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses a single Toast, so a new message replaces the text of the one already on screen
     * instead of queueing behind it. Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * False unless both the service and the playlist exist and the service's playlist is the same
     * playlist as this screen's. The play and pause buttons, previous and next, the seek bar and
     * every AudioServiceReceiver broadcast depend on this test.
     */
    private boolean isPlaybackOfCurrentPlaylist() {
        return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist())
                : false;
    }

    /**
     * Builds the share text for one item and wraps it in the listening_to string. A titled item
     * gets its artist, album and year in parentheses, comma-separated with empty parts skipped,
     * followed by its URI when shouldShareUri is true. An untitled item uses its URI alone.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A null item
     * formats an empty string.
     */
    private String listeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text == null || text.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.shouldShareUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Set when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;

    /**
     * A vibrant value of -1 means no usable swatch, so the controls bar keeps its color. The muted
     * swatch is passed to applyThemeColors, where -1 again selects the theme-derived accent.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int muted) {
        if (vibrant != -1) {
            this.toolbarColor = vibrant;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(muted);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Each entry is added with the row position as its item id and the action as its group id, and
     * onContextItemSelected reads them back that way. Track info needs an item, the ringtone entry
     * also needs a phone radio, and each sound or share entry needs its allowed flag. An invalid
     * position leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            boolean addedHeader = false;
            if (item != null) {
                menu.setHeaderTitle(item.title);
                addedHeader = true;
                menu.add(GROUPID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            if (!addedHeader) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(GROUPID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUPID_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUPID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores three values in this activity's private preferences: the first fully visible row (0
     * when there is none), the playlist's player state and its current index. refreshList scrolls
     * back to the stored row. The whole save is skipped until onCreate has created the layout
     * manager.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PLAYLIST_INDEX_KEY, firstItem);
                    if (playlist != null) {
                        prefsEditor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        prefsEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as click listener and context menu
     * creator. On later calls it only swaps the adapter's playlist. It then scrolls to the row
     * saved by savePreferences and, while awaitingPlaylist is set, may start track 0 under the
     * condition noted below.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, this, this,
                                playlist, R.layout.audio_list_row_audio171513);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt(PLAYLIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (awaitingPlaylist && playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(audioServicePlaylist);
                // && binds tighter than ||: play starts if the service is stopped, or if it is
                // paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0); // Start playing track 0.
                }
                // Cleared whether or not play started, so a later refresh does not start track 0
                // again.
                awaitingPlaylist = false;
            }
        }
    }

    /**
     * Starts a full rebuild of the playlist from the track resource arrays. A new playlist goes
     * into the manager's static slot, carrying this screen's key, AUTOMATIC origin, the stored
     * shuffle and repeat modes and this class name. The intent names the four resource arrays and
     * asks for the result to be saved, and the refresh spinner starts. PlaylistManagerReceiver
     * takes the result from PLAYLIST_EXPANDED, or stops the spinner on ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio171513_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = PLAYLIST_ID;
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio171513_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio171513_track_files);
        intent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio171513_track_titles);
        intent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio171513_track_descriptions);
        intent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio171513_track_types);
        intent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME",
                SAVED_PLAYLIST_FILENAME);
        intent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The spinner needs the refresh menu item. If the options menu already exists, the spinner is
     * shown now and the deferred flag cleared. Otherwise progressActive is set so
     * onCreateOptionsMenu starts it, and onSaveInstanceState keeps that flag across recreation.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            progressActive = true; // Start after creating the action
        }
    }

    /**
     * Clears the spinner and the deferred flag together, so a menu created later does not start
     * the spinner again.
     */
    void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressActive = false;
    }

    /**
     * Storage permission request codes, one per sound type. onRequestPermissionsResult maps them
     * back to RingtoneManager types.
     */
    final private static int REQUEST_SET_RINGTONE = 1;
    final private static int REQUEST_SET_NOTIFICATION_SOUND = 2;
    final private static int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Activity result code for the write-settings screen, handled in onActivityResult.
     */
    final private static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sound type and track index of the sound request in progress. A value of -1 in both means
     * none, and every ending of the flow (granted, denied or cancelled) resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackId = -1;

    /**
     * The settings screen's resultCode is not consulted; canWriteSettings is asked again instead.
     * If the right is now granted and a request is still pending, the flow moves on to the storage
     * permission step; otherwise the pending pair is dropped. Every request code is also passed to
     * the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackId != -1) {
                        requestWriteStorageAndSet(pendingRequestCode, pendingTrackId);
                    }
                } else {
                    pendingRequestCode = -1; // Reset
                    pendingTrackId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the music control buttons and indicators by view id. Play, pause and stop go to the
     * service as intents. Previous and next go to the service only when it plays this playlist;
     * otherwise they just move this playlist's cursor and redraw the rows. The shuffle indicator
     * toggles the mode, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist first, so the TRACK_INDEX extra (the current
                    // index, or 0 with no playlist) refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.pritetix.mihrajanatecha3if.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pritetix.mihrajanatecha3if.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio171513.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio171513.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaybackOfCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            Audio171513.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackOfCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            Audio171513.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so this click turns it off.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String toast = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toast);
                } else {
                    String toast = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toast);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        String toast = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toast);
                        break;

                    case ONE_TRACK:
                        toast = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toast);
                        break;

                    case ALL_TRACKS:
                        toast = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toast);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action, as set in
     * onCreateContextMenu. Unknown groups and NO_POSITION fall through to the base class. The
     * three sound actions first ask canWriteSettings: if the right is granted they go straight to
     * the storage permission step, otherwise the write-settings dialog comes first. The other
     * groups share, download, cancel, play, pause, stop, restart, delete or show info for the
     * chosen row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int pos = item.getItemId();
        if (pos != RecyclerView.NO_POSITION) {
            handled = true;
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                case GROUPID_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestWriteStorageAndSet(REQUEST_SET_RINGTONE, pos);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, pos);
                        }
                    }
                    break;

                case GROUPID_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestWriteStorageAndSet(REQUEST_SET_NOTIFICATION_SOUND, pos);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION_SOUND, pos);
                        }
                    }
                    break;

                case GROUPID_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestWriteStorageAndSet(REQUEST_SET_ALARM_SOUND, pos);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_SET_ALARM_SOUND, pos);
                        }
                    }
                    break;

                case GROUPID_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(pos);
                            if (item1 != null) {
                                // The share text is listeningText of the row's item. If that comes
                                // out empty, the listening_to string with the station name for
                                // themeId is used instead.
                                String text = listeningText(item1);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            StationNames.getName(this, themeId));
                                }
                                shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case GROUPID_PLAY_LOCALLY:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(pos);
                        if (item1 != null) {
                            // Only cacheable non-live tracks are downloaded. With the cache
                            // service bound it is called directly. Otherwise the same request goes
                            // out as a DOWNLOAD intent carrying the URI and an AUTOPLAY flag,
                            // which is true here and false for the plain download below.
                            if (item1.isCacheable() && !item1.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item1.uri, false, true);
                                } else {
                                    Intent playIntent = new Intent(
                                            "com.pritetix.mihrajanatecha3if.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    playIntent.putExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI",
                                            item1.uri);
                                    playIntent.putExtra("com.pritetix.mihrajanatecha3if.extra.AUTOPLAY",
                                            true);
                                    startService(playIntent);
                                }
                            }
                        }
                    }
                    break;

                case GROUPID_DOWNLOAD_FILE:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(pos);
                        if (item1 != null) {
                            if (item1.isCacheable() && !item1.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item1.uri, false, false);
                                } else {
                                    Intent playIntent = new Intent(
                                            "com.pritetix.mihrajanatecha3if.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    playIntent.putExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI",
                                            item1.uri);
                                    playIntent.putExtra("com.pritetix.mihrajanatecha3if.extra.AUTOPLAY",
                                            false);
                                    startService(playIntent);
                                }
                            }
                        }
                    }
                    break;

                case GROUPID_CANCEL_DOWNLOAD:
                    // Needs the bound cache service; without it the cancel is dropped.
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(pos);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;

                case GROUPID_PLAY_NOW:
                    // Both play entries go through playTrack, which always starts the row as the
                    // new current track.
                    playTrack(pos); // Start playing this track
                    break;

                case GROUPID_PLAY_FROM_START:
                    playTrack(pos); // Start playing this track
                    break;

                case GROUPID_PAUSE:
                    // Pause and stop only act when the row is the current track of the playlist
                    // the service is playing. The service is set not to auto-start before the
                    // intent goes out.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.playlistIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    Audio171513.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case GROUPID_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.playlistIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    Audio171513.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case GROUPID_RESTART:
                    // For the row the service is playing, the service seeks to 0 and the cached
                    // position for its URI is reset. For any other row only the cached position is
                    // reset, which needs the cache service. The list redraws only if one of these
                    // happened.
                    if (audioService != null && playlist != null) {
                        boolean started = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.playlistIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(pos), 0);
                            }
                            started = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(pos), 0);
                            started = true;
                        }
                        if (started) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUPID_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(pos);
                        if (item1 != null) {
                            // The cached file is deleted directly through the bound service, or
                            // through a DELETE intent carrying the URI.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.uri);
                            } else {
                                Intent playIntent = new Intent(
                                        "com.pritetix.mihrajanatecha3if.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                playIntent.putExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI",
                                        item1.uri);
                                startService(playIntent);
                            }
                        }
                    }
                    break;

                case GROUPID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(pos);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            // Stores the row's item as pendingItem and shows the progress dialog.
                            // onPrepareDialog for AUDIO_FETCH_INFO_DIALOG then reads pendingItem
                            // and starts the lookup.
                            this.pendingItem = item1;
                            showDialog(AUDIO_FETCH_INFO_DIALOG);
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the controls, wires each control to onClick, sets up the list and restores dialog
     * and progress state from the saved bundle. It then obtains a playlist in one of three ways. A
     * list that cannot be expanded is built at once from resources. An expandable list is
     * requested from the playlist manager. If the manager is already busy, the list is left to the
     * operation it is running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio171513_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id that the inflated layout declares. If inflation yields no
            // view, the stub is hidden instead.
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on the adapter's content, so RecyclerView can skip a
        // relayout on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // A themeId of -1 means no station index has been chosen yet, so the default index is
        // used. Share text later names the station by this index.
        if (themeId == -1) {
            themeId = StationNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was under way. Either that or an open info dialog
            // counts as restoring track info.
            restoringTrackInfo = pendingItem != null ? true : this.showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        awaitingPlaylist = false;
        // When the manager is idle this screen starts its own load. When it is busy, its later
        // broadcast delivers the playlist.
        if (!Audio171513_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio171513_track_types,
                    R.array.Audio171513_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 while track info is shown or being restored, and
                // PLAYLIST_MAX_AGE_MILLISECS otherwise.
                long maxAgeMillis = showingTrackInfo || restoringTrackInfo ?
                        0 : PLAYLIST_MAX_AGE_MILLISECS;
                loadPlaylist(maxAgeMillis);
            } else {
                // A list that cannot be expanded is built synchronously from the four track
                // resource arrays with the stored shuffle and repeat modes, so it is populated
                // before onCreate returns.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = PLAYLIST_ID;
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio171513_track_files,
                        R.array.Audio171513_track_titles,
                        R.array.Audio171513_track_descriptions,
                        R.array.Audio171513_track_types);
                trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here. After recreation they were already
            // restored from the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio171513_track_types,
                        R.array.Audio171513_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio171513_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupAds(this, contentAdLayout);
        WindowManager wndMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wndMgr.getDefaultDisplay();
        if (disp != null) {
            // The display rotation at creation is recorded here. If no display is returned,
            // rotation stays -1.
            rotation = disp.getRotation();
        }
        // With -1, applyThemeColors uses theme-derived colors until a toolbar swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Builds a managed dialog, which happens again only after removeDialog has discarded it. The
     * fetch dialog is an indeterminate progress dialog whose cancel aborts the running lookup. The
     * info dialog inflates the track info layout and keeps that view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Unknown ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case AUDIO_FETCH_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(final DialogInterface dialog) {
                                // Acts only while a lookup task is running. cancel(true) may also
                                // interrupt it, and the pending item is dropped so
                                // onSaveInstanceState no longer saves it.
                                if (Audio171513.this.infoTask != null) {
                                    Audio171513.this.infoTask.cancel(true);
                                    Audio171513.this.infoTask = null;
                                    Audio171513.this.pendingItem = null;
                                    removeDialog(AUDIO_FETCH_INFO_DIALOG);
                                }
                            }
                        };
                progressDialog.setOnCancelListener(cancelListener);
                break;

            case AUDIO_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                // Closing the dialog either way clears showingTrackInfo, so the
                                // dialog is not saved as open and its scroll offset is no longer
                                // captured.
                                Audio171513.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(final DialogInterface dialog) {
                                Audio171513.this.showingTrackInfo = false;
                            }
                        });
                android.support.v7.app.AlertDialog alertDialog = builder.create();
                dialog = alertDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share action stays in the toolbar when shareInMenu is set and is removed otherwise. The
     * refresh item is kept and remembered only when needRefreshAction is true. If a spinner start
     * was deferred, it starts here now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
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
        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressActive) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        pendingItem = null;
        this.audioService = null;
    }

    /**
     * Share builds its text from the prepared service's now-playing text, skipping text equal to
     * no_track, plus the current item's URI when shouldShareUri allows it. When nothing is
     * prepared it uses the playlist's current item, and when both give nothing it uses the station
     * name. The shuffle entries leave handled false, so the base class receives them too, while
     * the repeat entries need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.shouldShareUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = listeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, themeId));
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio171513.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before the rebuild, so refreshList can restore it when
                // the expanded list arrives.
                savePreferences();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and the playlist's state and index, and marks that no configuration
     * instance is being retained. onRetainCustomNonConfigurationInstance sets the mark again when
     * one is.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        this.configRetained = false;
    }

    /**
     * Runs on every showDialog, including the automatic reshow after recreation. For
     * AUDIO_INFO_DIALOG it copies the trackInfo fields into the inflated view and hides each
     * section whose text is null or empty. For AUDIO_FETCH_INFO_DIALOG it starts the lookup that
     * fits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == AUDIO_INFO_DIALOG) {
            // If the dialog is reshown while showingTrackInfo is false, its views keep whatever
            // they last held.
            if (this.showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows the track_has_no_title text instead, so
                        // the title row is never hidden.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the new description has been
                                // laid out, so the restored offset applies to the full text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == AUDIO_FETCH_INFO_DIALOG) {
            if (this.pendingItem != null) {
                // Live streams use MediaLookup on the stream URI, unless the URI equals lastHtml.
                // In that case the info dialog opens at once with an empty result, showing title
                // and description only.
                if (this.pendingItem.type.isLiveStream()) {
                    String baseUrl = this.pendingItem.uri;
                    if (isDifferentFromLastHtml(baseUrl)) {
                        final AudioItem theItem = this.pendingItem;
                        final MediaLookup replaceTask = new MediaLookup(new Audio171513_TrackLookupListener(this, theItem));
                        this.infoTask = replaceTask;
                        replaceTask.execute(baseUrl);
                    } else {
                        MediaResult mediaResult = MediaResult.empty();
                        showTrackInfo(this.pendingItem, mediaResult);
                    }
                } else {
                    final AudioItem theItem = this.pendingItem;
                    TrackInfoCallback infoHandler = new Audio171513_TrackInfoReceiver(this, theItem);
                    // Bundled assets are read through an AssetFileDescriptor by LocalInfoTask, and
                    // any other item goes to StreamInfoTask by URI. Both tasks get the same
                    // Audio171513_TrackInfoReceiver built for this activity and item.
                    if (theItem.isAsset()) {
                        LocalInfoTask replaceTask = new LocalInfoTask(infoHandler);
                        this.infoTask = replaceTask;
                        try {
                            String url = theItem.uri; // e.g. "foo.aac"
                            // After a restore the list may still be loading; the manager's list is the one it gets
                            Playlist folderList = playlist != null ? playlist : Audio171513_PlaylistManager.getLoadedPlaylist();
                            String folder = folderList != null ? folderList.folder : null; // e.g. "sounds"
                            String pathName;
                            if (folder != null && !"".equals(folder)) {
                                pathName = folder + "/" + url; // e.g. "sounds/foo.aac"
                            } else {
                                pathName = url;
                            }
                            // openFd throws IOException for a missing asset. The handler then
                            // clears the task and the pending item, and closes the progress dialog
                            // with an error toast.
                            AssetFileDescriptor afd = getAssets().openFd(pathName);
                            replaceTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(AUDIO_FETCH_INFO_DIALOG);
                                        Toast.makeText(Audio171513.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask replaceTask = new StreamInfoTask(infoHandler);
                        this.infoTask = replaceTask;
                        replaceTask.execute(theItem.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(
                        new Runnable() {
                            public void run() {
                                Audio171513.this.removeDialog(AUDIO_FETCH_INFO_DIALOG);
                                Toast.makeText(Audio171513.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                );
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored modes. For
     * shuffle, SEQUENTIAL maps to off and every other mode to on; for repeat, unknown values map
     * to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                shuffleMode = getShuffleMode();
                MenuItem selectedItem = shuffleSubMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int menuId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = repeatSubMenu.findItem(menuId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types sent by requestWriteStorageAndSet. The sound is set
     * only if the first result is PERMISSION_GRANTED, using the track kept in pendingTrackId. An
     * empty grantResults array, as with an interrupted request, counts as denied. Other codes go
     * to the base class, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackId, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackId = -1;
    }

    /**
     * Only expandable playlists are refreshed on return, and ads are refreshed in the same case. A
     * manager status of EXPANDED triggers a new expansion, SAVED a reload with the one-day max
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus managerStatus = Audio171513_PlaylistManager.readStatus(this);
            if (managerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (managerStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = PLAYLIST_MAX_AGE_MILLISECS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * configRetained marks that the activity is being recreated for a configuration change;
     * onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves under the same keys onCreate reads back. The info dialog's scroll offset is taken from
     * the live scroll view only while the dialog is shown, and pendingItem is written only while a
     * fetch is under way.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player preference and binds to AudioService once; bindRequested blocks a second
     * bind while the first connection is pending. It registers the three receivers that are not
     * already registered, then brings the seek bar up to date. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerPreference = PodcastPreferences
                .getPlayerType(this);
        if (!this.serviceBound) {
            if (!this.bindRequested) {
                this.bindRequested = true;
                Intent intent = new Intent("com.pritetix.mihrajanatecha3if.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra(
                        "com.pritetix.mihrajanatecha3if.extra.PLAYER_TYPE",
                        0);
                // BIND_AUTO_CREATE creates the service if needed, and
                // audioConnection.onServiceConnected completes the setup.
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritetix.mihrajanatecha3if.broadcast.STATE_CHANGED");
            filter.addAction("com.pritetix.mihrajanatecha3if.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pritetix.mihrajanatecha3if.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritetix.mihrajanatecha3if.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritetix.mihrajanatecha3if.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Playback broadcasts are accepted only from senders that hold the app's playback
                // broadcast permission.
                registerReceiver(audioReceiver, filter, "com.pritetix.mihrajanatecha3if.permission.PLAYBACK_BROADCAST", null);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pritetix.mihrajanatecha3if.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritetix.mihrajanatecha3if.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * An expandable playlist is saved on stop unless the manager is saving or expanding it. The
     * cached title and seek bar views are dropped so they are looked up again. Hiding the progress
     * also clears any deferred start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio171513_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling stops the cache pass at its next per-item check.
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        // Unbinds whether the connection completed or was only requested, then resets both flags
        // so the next onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // Receivers are unregistered and their fields nulled, so the next onStart registers new
        // ones.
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
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist is taken from the
     * manager's static slot, given the stored repeat and shuffle modes, synced with the service
     * through replaceLoadedPlaylist and shown. Whether the service switches to it is decided from
     * the old playlist, before the swap. A failed load starts an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds the same playlist as the one this screen showed before.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes replace whatever the loaded playlist carried, so preferences
                // keep deciding shuffle and repeat.
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedMode = getShuffleMode();
                Playlist receivedPlaylist = Audio171513_PlaylistManager.getLoadedPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedMode;
                    replaceLoadedPlaylist();
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back at once. The expanded branch below does
                    // not call savePlaylist, because its request already set SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    updateSeekBar();
                    // A service paused on this playlist makes the time display blink, the same as
                    // a Paused broadcast would.
                    if (audioService != null && isPlaybackOfCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedMode = getShuffleMode();
                Playlist receivedPlaylist = Audio171513_PlaylistManager.getLoadedPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedMode;
                    replaceLoadedPlaylist();
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.pritetix.mihrajanatecha3if.Audio171513.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusKey = intent.getStringExtra(
                        "com.pritetix.mihrajanatecha3if.PlaylistManager.extra.STATUS");
                if (statusKey != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritetix.mihrajanatecha3if.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pritetix.mihrajanatecha3if.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reflects AudioService broadcasts in the controls, but only while the service plays this
     * screen's playlist; otherwise every broadcast is ignored. State changes set the buttons, seek
     * bar, time text and blinking, then redraw the list. Position updates move the bar, text
     * updates set the title, and errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackOfCurrentPlaylist()) {
                if ("com.pritetix.mihrajanatecha3if.broadcast.STATE_CHANGED".equals(action)) {
                    String stateKey = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.STATE");
                    intent.getIntExtra("com.pritetix.mihrajanatecha3if.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf throws for anything
                    // else.
                    AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(stateKey);
                    switch (status) {
                        // Preparing shows the pause button early and resets the bar and time to
                        // zero while the track loads.
                        case Preparing:
                            if (Audio171513.this.audioService != null) {
                                setTrackTitle(Audio171513.this.audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio171513.this.seekBar != null) {
                                int pos = 0;
                                Audio171513.this.seekBar.setProgress(pos);
                            }
                            String timeStr = "0:00";
                            setCurrentTimeText(timeStr);
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Playing:
                            // updateSeekBar resets the bar's maximum and restarts the one-second
                            // progress updates for the new playing state.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Stopped:
                            if (Audio171513.this.seekBar == null) {
                                Audio171513.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (Audio171513.this.seekBar != null) {
                                int pos = 0;
                                Audio171513.this.seekBar.setProgress(pos);
                            }
                            timeStr = "0:00";
                            setCurrentTimeText(timeStr);
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is blanked, unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change, so each row's playing mark
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.pritetix.mihrajanatecha3if.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio171513.this.seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.pritetix.mihrajanatecha3if.extra.SEEK_POSITION", 0);
                        Audio171513.this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.pritetix.mihrajanatecha3if.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra(
                            "com.pritetix.mihrajanatecha3if.extra.NOW_PLAYING_TEXT");
                    // Example: empty text shows no_track. Non-empty text while the service is
                    // Stopped, with a title showing something other than no_track, becomes "" and
                    // blanks the title.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() ==
                                AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.pritetix.mihrajanatecha3if.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.pritetix.mihrajanatecha3if.broadcast.ERROR".equals(action)) {
                    String errorStr = intent.getStringExtra(
                            "com.pritetix.mihrajanatecha3if.extra.ERROR_MESSAGE");
                    if (errorStr != null) {
                        setTrackTitle(errorStr);
                    }
                }
            }
        }
    }

    /**
     * The view is looked up once and kept; the blinker toggles the same field.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The last text given to setTrackTitle. It is saved and restored as StatusText and compared
     * with no_track when playback stops.
     */
    private String statusText;

    /**
     * Completes a bind started in onStart or playTrack. On connect it takes the service from the
     * binder, updates the seek bar and blinking, and settles which playlist both sides use. A
     * service with no playlist, or an empty one, receives this screen's playlist without
     * auto-start. A service already holding the same playlist lends its own object to the screen
     * and the adapter, so both show one state. Disconnection only clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlaybackOfCurrentPlaylist()) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    boolean isCurrent = playlist.isSamePlaylist(audioServicePlaylist);
                    if (isCurrent) {
                        playlist = audioServicePlaylist;
                        audioService.playlistIndex = 0;
                        audioService.setAutoStart(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                // If awaitingPlaylist is set and a playlist exists, track 0 starts now that the
                // service is bound.
                if (awaitingPlaylist) {
                    playTrack(0); // Start playing track 0
                    awaitingPlaylist = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is switched to this screen's cache file. On disconnect the
     * bound flag and pendingLoader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache(SAVED_CACHE_FILENAME);
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, so two ticks make one
     * blink. It is started on pause and stopped by Preparing, Playing and Stopped, which leave the
     * view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (Audio171513.this.blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio171513.this.blinkVisible = !Audio171513.this.blinkVisible;
            }
        }
    });

    /**
     * Moves the bar and time text to the service position, then reposts itself one second later
     * for as long as the service reports playing, so the chain ends by itself on pause or stop. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        String timeStr = "0:00";
                        setCurrentTimeText(timeStr);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * path the service gives for that URL.
     */
    private boolean cacheFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Looks the bar up again on every call, since onStop drops the cached view. The bar is enabled
     * only while the service plays this playlist. When the track is prepared, the maximum,
     * position, total time and title come from the service, and the one-second updater starts if
     * playing. A new change listener seeks only for user drags and only while the service still
     * plays this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackOfCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled here only when its cached view was dropped, as after
                    // onStop or playTrack.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener seekChangeListener =
                        new SeekBar.OnSeekBarChangeListener() {
                            public final void onProgressChanged(SeekBar seekBar,
                                                                int progress,
                                                                boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlaybackOfCurrentPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            public final void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            public final void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        };
                this.seekBar.setOnSeekBarChangeListener(seekChangeListener);

                boolean isPlaying = audioService.isPlaying();
                // The play and pause buttons follow the service's playing state whether or not the
                // track is prepared.
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track. If
     * the service's playlist is not the same playlist, the method returns without touching the
     * service. Otherwise, unless isSameAs reports no change, the current index is taken from the
     * service's list. When that index is -1, or no longer points at the service's current item,
     * the item is looked up in the new list. The service's state is copied into the playlist, and
     * the playlist is handed to the service.
     */
    private void replaceLoadedPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.initialize();
                if (!audioServicePlaylist.isSameAs(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int itemIndex = audioServicePlaylist.getCurrentIndex();
                    // Example: the service plays item X. If the new list holds X at index 2,
                    // indexOf returns 2; if indexOf misses, indexOfUri matches by X's URI. An
                    // index that isValidIndex rejects leaves the playlist's current index
                    // unchanged.
                    if (itemIndex == RecyclerView.NO_POSITION || !AudioItem.isSame(
                            audioServicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            itemIndex = playlist.indexOf(audioItem);
                            if (itemIndex == RecyclerView.NO_POSITION) {
                                itemIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            itemIndex = RecyclerView.NO_POSITION;
                        }
                    }
                    if (playlist.isValidIndex(itemIndex)) {
                        playlist.setCurrentIndex(itemIndex);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * Moves the playlist cursor to trackIndex. If the adapter has an item there and the service
     * exists, it hands the playlist to the service with auto-start off and sends the play intent
     * for that index. The cached title view is dropped so updateSeekBar fills it. If the service
     * is not bound yet, the same intent is used to bind, and onServiceConnected updates the
     * controls.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.pritetix.mihrajanatecha3if.extra.TRACK_INDEX",
                        trackIndex);
                startService(playIntent);
                titleView = null;
                if (!serviceBound) {
                    this.bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * statusText is kept even if the title view is missing, so onSaveInstanceState still saves the
     * latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Picks the accent color: vibrant, or, when vibrant is -1 and the theme attribute resolves, a
     * contrast color for the toolbar. The muted color is derived from the toolbar color and the
     * accent, and equals the accent when the theme attribute does not resolve. The accent tints
     * the transport buttons, title and times, and the muted color the shuffle and repeat
     * indicators. The update*Indicator methods later retint those indicators by mode.
     */
    private void applyThemeColors(int vibrant) {
        if (vibrant == -1) {
            int colorPrimary = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorPrimary != 0) {
                int primaryContext = ThemeUtils.getToolbarColor(this, colorPrimary);
                this.accentColor = ThemeUtils.getContrastColor(primaryContext);
            }
        } else {
            this.accentColor = vibrant;
        }
        mutedColor = this.accentColor;
        int colorPrimary = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorPrimary != 0) {
            int primaryContext = ThemeUtils.getToolbarColor(this, colorPrimary);
            this.mutedColor = ThemeUtils.getInactiveColor(primaryContext, this.accentColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    /**
     * Keys in the activity-private preferences written by savePreferences and read by refreshList.
     */
    final private static String PLAYER_STATE_KEY = "playerState";
    final private static String CURRENT_TRACK_KEY = "currentTrack";
    final private static String PLAYLIST_INDEX_KEY = "listIndex";
    /**
     * Cache file the cache service switches to when it connects.
     */
    final private static String SAVED_CACHE_FILENAME = "Audio171513_cache.dat";
    /**
     * File the playlist manager loads from and saves to for this screen.
     */
    final private static String SAVED_PLAYLIST_FILENAME = "Audio171513_playlist.json";
    /**
     * Key stored in every playlist built here; it identifies this screen's playlist.
     */
    final private static String PLAYLIST_ID = "Audio171513/playlist_644928_550641_171513";
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes, separate from
     * the activity-private file used by savePreferences.
     */
    final private static String PREFERENCES = "com.pritetix.mihrajanatecha3if.AudioActivity";
    final private static String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    final private static String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    final static int AUDIO_INFO_DIALOG = 2;
    final static int AUDIO_FETCH_INFO_DIALOG = 3;

    /**
     * Context menu group ids, one per action. Each entry's item id holds the row position.
     */
    final private static int GROUPID_PLAY_LOCALLY = 11;
    final private static int GROUPID_DOWNLOAD_FILE = 12;
    final private static int GROUPID_CANCEL_DOWNLOAD = 13;
    final private static int GROUPID_PLAY_NOW = 14;
    final private static int GROUPID_PLAY_FROM_START = 15;
    final private static int GROUPID_PAUSE = 16;
    final private static int GROUPID_STOP = 17;
    final private static int GROUPID_RESTART = 18;
    final private static int GROUPID_DELETE_FILE = 19;
    final private static int GROUPID_TRACK_INFO = 6;
    final private static int GROUPID_RINGTONE = 1;
    final private static int GROUPID_NOTIFICATION_SOUND = 2;
    final private static int GROUPID_ALARM_SOUND = 3;
    final private static int GROUPID_SHARE = 4;

    private static boolean firstLaunch = true;
    /**
     * Static helper that isParentReachable asks about this screen's parent.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    int themeId = -1;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist can be expanded
     * and kept across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Deferred spinner start, honoured when onCreateOptionsMenu finds the refresh item.
     */
    private boolean progressActive;
    /**
     * While set, the first playlist to reach refreshList or the service connection can start track
     * 0. onCreate clears it.
     */
    private boolean awaitingPlaylist;
    /**
     * This screen's playlist. It is replaced by manager results and by the service's own object
     * for the same playlist, so code must not keep an old reference.
     */
    private Playlist playlist;
    private CacheAccessor pendingLoader;
    /**
     * Cached views, filled on first use. onStop drops seekBar and titleView, and playTrack drops
     * titleView, so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Tints used until applyThemeColors sets real values.
     */
    private int accentColor = 0xdfffffff;
    private int mutedColor = 0xdfffffff;
    /**
     * These flags gate both the context menu entries and their actions; all start true.
     */
    private boolean alarmAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Taken from the binder on connect and cleared in onDestroy. It is null until the first bind
     * completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on that thread. showTrackInfo and the fetch
     * error paths use it to close dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1; // -1 = undefined
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio171513.CacheRefreshTask cacheRefreshTask;
    /**
     * True from the moment a bind is issued until onStop unbinds, which keeps onStart from binding
     * twice.
     */
    private boolean bindRequested = false;
    private Toast toast = null;
    private boolean notificationAllowed = true;
    private int toolbarColor;
    private boolean configRetained;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in int arithmetic before widening to long.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
    private View trackInfoView;
    /**
     * Info dialog state. showTrackInfo fills it, onSaveInstanceState saves it and onCreate
     * restores it, so a recreated dialog shows the same content at the same scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, or null when there is none. It is saved as
     * GettingTrackInfo.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so the dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoLoader infoTask;
    /**
     * volatile makes writes from other threads visible. It is restored from the bundle and
     * compared by isDifferentFromLastHtml.
     */
    volatile String lastHtml;
    private boolean shareInMenu = true;
    /**
     * Set in onServiceConnected and cleared on disconnect or onStop. playTrack uses it to choose
     * between binding and updating the seek bar.
     */
    private boolean serviceBound = false;
    /**
     * Read from PodcastPreferences in onStart; STREAM until then.
     */
    private PlayerType playerPreference = PlayerType.STREAM;

}
