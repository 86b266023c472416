/*
 * An activity that lists a playlist's tracks, controls a bound AudioService by sending it play,
 * pause, stop, previous and next action intents, and mirrors the service's broadcasts in a
 * controls bar with a title, seek bar and time labels. The playlist is either built at once from
 * resource arrays or, when expandable, requested from Audio171510_PlaylistManager through LOAD,
 * EXPAND and SAVE intents; results come back as broadcasts and are read from the manager's cached
 * playlist. onStart binds the player service and registers three receivers, and onStop releases
 * them, so service calls and live updates happen between those two callbacks. Context-menu entries
 * set a track as ringtone, notification or alarm sound after settings and storage permission
 * checks, share it, manage its cache entry or open track info through managed dialogs 3 (progress)
 * and 2 (result). Shuffle and repeat modes are stored in shared preferences and applied to both
 * the local and the service playlists.
 */
package com.pritetix.mihrajanatecha3if;

import android.Manifest;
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

public class Audio171510 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

	//
	//  Variables
	//
	private static boolean ready = true;
	/**
	 * Shared helper, used here only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	// Custom colors
	private int toolbarColor;
	/**
	 * Last text put in the controls' title view; it is saved in the instance state, restored in
	 * onCreate, and compared with the no_track string by the playback receiver before the title is
	 * blanked.
	 */
	private String statusText;

	// Music player service and cache management
	private AudioService audioService;
	/**
	 * Registered in onStart and unregistered and nulled in onStop, so a null value means no
	 * playback updates are being received.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection; while it is null the context-menu actions fall back to starting
	 * AudioCacheService with DOWNLOAD or DELETE intents.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop so no background walk outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
	 * only while it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService has been issued and not yet undone, so onStart binds only once and
	 * onStop unbinds even if the connection never completed.
	 */
	private boolean serviceStartRequested = false;
	/**
	 * Tracks the cache service connection state as reported by cacheConnection.
	 */
	private boolean cacheBound;

	// Info dialog
	private View trackInfoView;
	/**
	 * Vertical scroll offset of dialog 2's scroll view; saved with the instance state, re-applied
	 * by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2; a null or empty field hides its heading, divider line and text
	 * view.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info dialog 3 is fetching; it is saved as a Parcelable so a recreated activity
	 * restarts the lookup, and cleared when the lookup finishes, fails or is cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoLoader trackInfoLoader;
	/**
	 * Compared by hasNewHtml with a live stream's uri: stream info is fetched only when the uri
	 * differs from this value. Saved and restored with the instance state.
	 */
	volatile String lastHtml;
	/**
	 * True when the resource arrays describe tracks the playlist manager must expand; it selects
	 * the LOAD, EXPAND and SAVE paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection starts track 0; onCreate always resets
	 * it to false.
	 */
	private boolean playOnConnect;
	/**
	 * Set true when a configuration-change instance is retained and back to false in onPause.
	 */
	private boolean retainingInstance;

	// List components
	protected RecyclerView trackList;
	/**
	 * Its first fully visible position is stored by savePosition and scrolled back to by
	 * refreshList.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; showRefreshProgress swaps an
	 * indeterminate progress view into it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested before the menu existed, so onCreateOptionsMenu
	 * can show it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the options menu keeps the refresh item; onCreate sets it only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should be visible; its OK and cancel handlers clear it, and a restored
	 * true value forces a fresh playlist load.
	 */
	boolean showingTrackInfo;

	// Current playlist
	private Playlist playlist;

	// Offline cache
	private CacheAccessor cacheLoader;

	// Media player UI components
	private ImageButton playButton;
	/**
	 * Play and pause sit in the same place; updatePlayPauseButtons shows exactly one of them. Both
	 * are looked up lazily if still null.
	 */
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate fills in StationNames' default index; the station name is the
	 * last-resort share text.
	 */
	int stationId = -1;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	/**
	 * Request code and track position of a ringtone action waiting for a permission; -1 in both
	 * means nothing is pending, and both are reset together when the flow ends.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist position of the pending action, later passed to setRingtone as its track
	 * index.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Menu options
	private boolean ringtoneMenuEnabled = true;
	/**
	 * These four flags each gate one context-menu entry and its handling in onContextItemSelected.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Controls the toolbar share action, independent of the context-menu share entry.
	 */
	private boolean shareActionEnabled = true;

	// Misc
	private Toast toast = null;
	/**
	 * Starting values only; applyColors overwrites both in onCreate. defaultIconColor tints the
	 * main controls and active indicators, iconColor the inactive indicators.
	 */
	private int defaultIconColor = -536870913;
	private int iconColor = -536870913;

	// Constants
	private static final int RINGTONE_REQUEST = 1;
	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and as the selector for the
	 * ringtone type; 50 marks the return from the system write-settings screen.
	 */
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;
	private static final int ACTIVITY_REQUEST = 50;

	/**
	 * Context-menu group ids: onContextItemSelected switches on the group and reads the track
	 * position from the item id.
	 */
	private static final int RINGTONE_GROUP = 1;
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int TRACK_INFO_GROUP = 6;
	private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
	private static final int DOWNLOAD_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_GROUP = 13;
	private static final int PLAY_GROUP = 14;
	private static final int PLAY_NOW_GROUP = 15;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int RESET_GROUP = 18;
	private static final int DELETE_CACHE_GROUP = 19;
	/**
	 * All context items share order 0, so they stay in the order they are added.
	 */
	private static final int ItemOrder = 0;

	/**
	 * Preference file holding the shuffle and repeat mode names; getShuffleMode and getRepeatMode
	 * turn them back into enums with valueOf.
	 */
	private static final String PREFS_NAME = "com.pritetix.mihrajanatecha3if.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	//
	// Overrides
	//
	@Override
	public final void onItemClick(final int itemIndex) {
		// A tap starts the tapped track; negative indexes are ignored.
		if (itemIndex >= 0) {
			playTrack(itemIndex);
		}
	}

	/**
	 * Builds the long-press menu for one track, storing the track position as each item's id so
	 * onContextItemSelected can look the track up again. An invalid index adds nothing; a null
	 * track gets a generic header and no info entry; the ringtone entry also needs a device with a
	 * phone.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			final AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(TRACK_INFO_GROUP, trackIndex, ItemOrder, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhone()) {
				menu.add(RINGTONE_GROUP, trackIndex, ItemOrder, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION_GROUP, trackIndex, ItemOrder,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(ALARM_GROUP, trackIndex, ItemOrder, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(SHARE_GROUP, trackIndex, ItemOrder, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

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
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Return from the write-settings screen: if writing is now allowed, the pending ringtone
	 * action continues through requestWritePermission; otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestWritePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control-bar buttons. Prev and next move the service when it plays this
	 * playlist; otherwise they move only the local playlist cursor and redraw the list so the
	 * highlight follows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// The service receives this playlist before the play intent so that
					// TRACK_INDEX refers to it; with no playlist, index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;

					final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					serviceIntent.putExtra("com.pritetix.mihrajanatecha3if.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.pritetix.mihrajanatecha3if.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// isPlayingThisPlaylist also guarantees audioService is non-null before its
				// actions are read.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Each click toggles between the two shuffle modes and announces the new one in a
				// toast.
				final Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					// Sequential -> Shuffle
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// Shuffle -> Sequential
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each click advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// for the new mode.
				final Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					// Off -> One track
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					// One track -> All tracks
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					// All tracks -> Off
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the track position set in onCreateContextMenu; an id of -1 or an unknown
	 * group falls through to the superclass. Every handled group returns true, even when a guard
	 * skips the work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case RINGTONE_GROUP:
				if (ringtoneMenuEnabled) {
					// System-settings write access is checked first; without it the user is sent
					// to the settings screen, and the flow resumes in onActivityResult with the
					// pending pair.
					if (canWriteSettings()) {
						requestWritePermission(RINGTONE_REQUEST, position);
					} else {
						requestSettingsPermission(RINGTONE_REQUEST, position);
					}
				}
				return true;
			case NOTIFICATION_GROUP:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(NOTIFICATION_REQUEST, position);
					} else {
						requestSettingsPermission(NOTIFICATION_REQUEST, position);
					}
				}
				return true;
			case ALARM_GROUP:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(ALARM_REQUEST, position);
					} else {
						requestSettingsPermission(ALARM_REQUEST, position);
					}
				}
				return true;
			case SHARE_GROUP:
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						final AudioItem track = playlist.getItem(position);
						if (track != null) {
							String textToSend = describeTrack(track);
							// Falls back to naming the station when the description comes back
							// empty.
							if (textToSend.length() == 0) {
								textToSend = getString(R.string.listening_to,
										StationNames.getName(this, stationId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			case TRACK_INFO_GROUP:
				if (playlist != null) {
					final AudioItem track = playlist.getItem(position);
					if (track != null) {
						track.type.isLiveStream();
						// Dialog 3's preparation in onPrepareDialog reads pendingTrack and starts
						// the lookup.
						pendingTrack = track;
						showDialog(3);
					}
				}
				return true;
			case DOWNLOAD_AND_PLAY_GROUP:
				if (playlist != null) {
					final AudioItem track = playlist.getItem(position);
					// Only cacheable tracks that are not live streams are downloaded.
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						// With the cache service bound the download starts directly; otherwise a
						// DOWNLOAD intent starts the service with the uri and the AUTOPLAY flag.
						if (audioCacheService != null) {
							audioCacheService.download(track.uri, false, true);
						} else {
							final Intent downloadIntent = new Intent(
									"com.pritetix.mihrajanatecha3if.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI",
									track.uri);
							downloadIntent.putExtra("com.pritetix.mihrajanatecha3if.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
				}
				return true;
			case DOWNLOAD_GROUP:
				if (playlist != null) {
					final AudioItem track = playlist.getItem(position);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(track.uri, false, false);
						} else {
							final Intent downloadIntent = new Intent(
									"com.pritetix.mihrajanatecha3if.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI",
									track.uri);
							downloadIntent.putExtra("com.pritetix.mihrajanatecha3if.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			case CANCEL_DOWNLOAD_GROUP:
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && audioCacheService != null) {
					final AudioItem track = playlist.getItem(position);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				return true;
			case PLAY_GROUP:
				playTrack(position);
				return true;
			case PLAY_NOW_GROUP:
				playTrack(position);
				return true;
			// Pause and stop act only when the service plays this same playlist and this position
			// is its current track.
			case PAUSE_GROUP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playlistIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			case STOP_GROUP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playlistIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			// Rewinds one track to position 0. For the track the service is playing, it also seeks
			// the player; the cache stores position 0 whenever it is bound. The list is redrawn
			// only if one of these happened.
			case RESET_GROUP:
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playlistIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUri(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Removes the track's cached file, directly through a bound cache service or through a
			// DELETE intent that starts it.
			case DELETE_CACHE_GROUP:
				if (playlist != null) {
					final AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(track.uri);
						} else {
							final Intent deleteIntent = new Intent(
									"com.pritetix.mihrajanatecha3if.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI",
									track.uri);
							startService(deleteIntent);
						}
					}
				}
				return true;
			default:
				break;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Wires the control buttons and the list, restores saved state, then picks the playlist
	 * source. An expandable playlist is requested from the manager with a maximum age of
	 * 60*60*24*1000 = 86,400,000 ms (one day), or 0 when restoring track-info state; a fixed
	 * playlist is built from the resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set toolbar title
		setToolbarTitle(R.string.Audio171510_activity_title);

		// Music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// Inflates the controls layout into the stub; if inflation yields nothing the stub is
		// hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps whatever id the inflated layout itself declares.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Previous button
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		// Next button
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Shuffle indicator
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		// Repeat indicator
		final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		/* Set up the list */
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Only fills in the default station when no id was set.
		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		boolean needStartOnCreate = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in progress or an open info dialog forces the maximum age below to 0.
			needStartOnCreate = pendingTrack != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		playOnConnect = false;

		// Load playlist
		if (!Audio171510_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio171510_track_types, R.array.Audio171510_track_files);

			if (playlistExpandable) {
				// Automatic playlist
				needRefreshAction = true;
				// Try to load saved list if it's a day old or less
				final long maxAge = (showingTrackInfo || needStartOnCreate) ? 0 : 60 * 60 * 24 * 1000;
				loadPlaylist(maxAge);
			} else {
				// Permanent playlist
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same key is used by expandPlaylist, which lets isSamePlaylist match both
				// forms of this list.
				builder.playlistKey = "Audio171510/playlist_644928_550641_171510";
				final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
						R.array.Audio171510_track_files,
						R.array.Audio171510_track_titles,
						R.array.Audio171510_track_descriptions,
						R.array.Audio171510_track_types);
				trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();
				// Display the list
				refreshList();
			}
		} else {
			// Only a fresh start recomputes expandability here; a restore already took it from the
			// bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio171510_track_types, R.array.Audio171510_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio171510_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Make sure the volume controls are tied to music streaming
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.setupAds(this, adLayout);

		// The current display rotation is recorded for later use.
		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes applyColors take the icon colors from the toolbar theme rather than a swatch.
		applyColors(-1);
	}

	/**
	 * Dialog 2 shows track info from an inflated layout whose fields are filled in
	 * onPrepareDialog; dialog 3 is an indeterminate progress dialog shown while a lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog theDialog = null;

		switch (id) {
		case 2:
			// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
			// dialog's fields and scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			theDialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			theDialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the loader and removes the dialog, so the next
					// showDialog(3) builds and prepares a fresh one.
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			theDialog = super.onCreateDialog(id);
			break;
		}
		return theDialog;
	}

	/**
	 * Inflates the options menu, shows or removes the share action according to
	 * shareActionEnabled, and keeps the refresh item only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// A progress request that arrived before this menu existed is applied now that the refresh
		// item is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops any running info lookup and drops references that must not outlive the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	/**
	 * Share builds text from the prepared service's now-playing text plus, when shouldShareUri
	 * allows, the current uri separated by a space; without a prepared service it describes the
	 * local current track, and with nothing it names the station.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean didIt = false;
		switch (item.getItemId()) {
		case R.id.share:
			String textToSend = "";
			if (audioService != null && audioService.isPrepared()) {
				final String nowPlayingString = audioService.getNowPlayingText();
				if (nowPlayingString != null && nowPlayingString.length() > 0
						&& !nowPlayingString.equals(getString(R.string.no_track))) {
					textToSend = getString(R.string.listening_to, nowPlayingString);
				}
				final AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.shouldShareUri()) {
					if (textToSend.length() > 0) {
						textToSend += " ";
					}
					textToSend += currentTrack.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					textToSend = describeTrack(playlist.getCurrentItem());
				}
			}
			if (textToSend.length() == 0) {
				textToSend = getString(R.string.listening_to, StationNames.getName(this, stationId));
			}
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
			startActivity(shareIntent);
			didIt = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			didIt = true;
			break;

		case R.id.refresh:
			// Saves the scroll position before asking the manager for a fresh expansion.
			savePosition();
			expandPlaylist();
			didIt = true;
			break;

		// The shuffle entries leave didIt false, so they also reach the superclass handler.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				didIt = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				didIt = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				didIt = true;
			}
			break;

		// The track reported here is always the no_current_track message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			didIt = true;
			break;
		default:
			break;
		}

		return didIt || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves list scroll and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Runs before each showing of a managed dialog. For dialog 2 it fills five labelled sections
	 * from the info fields; for dialog 3 it starts the lookup that fits pendingTrack and, on
	 * failure, removes the progress dialog with a toast.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog theDialog) {
		super.onPrepareDialog(id, theDialog);
		if (id == 2) {
			// Skipped when the dialog is not meant to be showing or its view was never inflated.
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title still shows, as the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// Each optional section toggles its heading, divider and text together, so no
				// orphan heading remains when a value is empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting defers the scroll until the view has been laid out with its
							// new text.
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Show track info
			final AudioItem track = pendingTrack;
			if (track != null) {
				// Live streams go to MediaLookup; files go to a local or remote info task with a
				// shared callback.
				if (track.type.isLiveStream()) {
					// It's a live stream; only fetch the stream info when it's new
					final String uri = track.uri;
					// A live stream is looked up only when its uri differs from lastHtml;
					// otherwise dialog 2 opens with an empty result.
					if (hasNewHtml(uri)) {
						pendingTrack = track;
						final MediaLookup onlineInfoTask = new MediaLookup(new Audio171510_TrackLookupListener(this, track));
						trackInfoLoader = onlineInfoTask;
						onlineInfoTask.execute(uri);
					} else {
						showTrackInfo(track, MediaResult.empty());
					}
				} else {
					// It's a file
					pendingTrack = track;
					final TrackInfoCallback callback = new Audio171510_TrackInfoReceiver(this, track);
					// Assets are read through a file descriptor; any other uri is handed to
					// StreamInfoTask.
					if (track.isAsset()) {
						// File in assets; get track info in background
						final LocalInfoTask localInfoTask = new LocalInfoTask(callback);
						trackInfoLoader = localInfoTask;
						try {
							String assetPath = track.uri;
							// Asset paths are relative to playlist.folder when it is set. For
							// example, folder "a" and uri "b.mp3" open "a/b.mp3". After a restore
							// the list may still be loading; the manager's list is the one it gets.
							final Playlist folderList = playlist != null ? playlist : Audio171510_PlaylistManager.getCachedPlaylist();
							final String assetDir = folderList != null ? folderList.folder : null;
							if (assetDir != null && !"".equals(assetDir)) {
								assetPath = assetDir + "/" + assetPath;
							}
							// openFd throws IOException when the asset path cannot be opened.
							final AssetFileDescriptor fd = getAssets().openFd(assetPath);
							localInfoTask.execute(new AssetFileDescriptor[] { fd });
						} catch (final IOException e) {
							e.printStackTrace();

							trackInfoLoader = null;
							pendingTrack = null;

							// Removal is posted rather than done here so this preparation of
							// dialog 3 finishes first.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										final Toast toast = Toast.makeText(Audio171510.this,
												R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
										toast.show();
									}
								});
							}
						}
					} else {
						// Not an asset; get track info in background
						final StreamInfoTask remoteInfoTask = new StreamInfoTask(callback);
						trackInfoLoader = remoteInfoTask;
						remoteInfoTask.execute(track.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							final Toast toast = Toast.makeText(Audio171510.this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes before the menu
	 * shows; unknown repeat modes check OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				final Playlist.ShuffleMode currentMode = getShuffleMode();
				final int itemId = (currentMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				final MenuItem item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				final Playlist.RepeatMode currentMode = getRepeatMode();
				int itemId;
				switch (currentMode) {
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
				final MenuItem item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the storage permission answer; the request code selects the ringtone type, and the
	 * pending pair is cleared whatever the outcome, unrelated codes included.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_REQUEST: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case NOTIFICATION_REQUEST: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case ALARM_REQUEST: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * When returning from stopped, an expandable playlist follows the manager's last status:
	 * EXPANDED triggers a new expansion, SAVED reloads a copy up to 86,400,000 ms old, and other
	 * statuses leave it as is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			// Optionally expand or reload the playlist
			AdManager.refreshAds();
			final PlaylistStatus playlistStatus = Audio171510_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Try to load saved list if it's a day old or less
				final long maxAge = 60 * 60 * 24 * 1000;
				loadPlaylist(maxAge);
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
	 * Marks that this instance is being kept across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys written here must match those read in onCreate. The scroll offset is taken from the
	 * live view only while dialog 2 is showing; otherwise no offset is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View theView = trackInfoView.findViewById(R.id.scrollview);
			if (theView != null) {
				trackInfoScrollY = theView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service once per start and registers receivers for playback, ringtone and
	 * playlist-manager broadcasts, each undone in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!serviceStartRequested) {
				serviceStartRequested = true;
				// The bind intent carries the START action and player type 0.
				Intent serviceIntent = new Intent("com.pritetix.mihrajanatecha3if.audio.action.START", null,
						this, AudioService.class);
				serviceIntent.putExtra("com.pritetix.mihrajanatecha3if.extra.PLAYER_TYPE", 0);
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.pritetix.mihrajanatecha3if.broadcast.STATE_CHANGED");
			filter.addAction("com.pritetix.mihrajanatecha3if.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pritetix.mihrajanatecha3if.broadcast.POSITION_CHANGED");
			filter.addAction("com.pritetix.mihrajanatecha3if.broadcast.TRACK_CHANGED");
			filter.addAction("com.pritetix.mihrajanatecha3if.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Playback broadcasts are accepted only from senders holding the app's
				// PLAYBACK_BROADCAST permission.
				registerReceiver(audioServiceReceiver, filter, "com.pritetix.mihrajanatecha3if.permission.PLAYBACK_BROADCAST", null);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.pritetix.mihrajanatecha3if.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pritetix.mihrajanatecha3if.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Syncs the seek bar only if the service is already connected; otherwise
		// onServiceConnected does it.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then
	 * releases the binding and receivers from onStart. Cached title and seek-bar views are dropped
	 * so they are looked up again later.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio171510_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds even if the connection never completed, since bindService was issued.
		if (serviceBound || serviceStartRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A background of -1 leaves the controls' color unchanged; the text color is passed on, and -1
	 * there again means theme-derived colors.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchBackground, final int swatchText) {
		if (swatchBackground != -1) {
			toolbarColor = swatchBackground;
			// Set the color of the music controls to the color of the toolbar
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(swatchText);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	//
	// Package
	//
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		/**
		 * The task reads playlist and service state through this reference, which is dereferenced
		 * without a check and so must be set before execute.
		 */
		Audio171510 activity;

		/**
		 * Walks the playlist and reconciles each cache entry: unpins entries whose file check
		 * fails, downloads queued ones when downloadAllowed, marks PLAYING or STREAMING entries
		 * STOPPED once they are no longer current, and tags the current track with the service's
		 * state. Returns whether anything changed; the loop checks isCancelled at each step.
		 */
		@Override
		protected Boolean doInBackground(final Object... params) {
			boolean changed;
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean writeAllowed = NetworkState.isWifiAvailable();
				final boolean downloadAllowed = NetworkState.isCacheWifiOnly();
				if (activity.audioService != null) {
					final boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item is used so no track of this
					// list matches as current.
					final AudioItem nowPlayingItem = playingPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					final int trackCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						final AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							final String fromUri = track.uri;
							final boolean isNowPlayingItem = track.isSameAs(nowPlayingItem);
							if (activity.audioCacheService.contains(fromUri)) {
								// The track is in the cache
								final CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								// Unpin when the file can't be written or doesn't exist
								if (cacheItem.pinned && !(writeAllowed && activity.cachedFileExists(fromUri))) {
									activity.audioCacheService.setPinned(fromUri, false);
									changed = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								// A queued entry is downloaded only when downloads are allowed and
								// the track is cacheable and not live.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									// The queued item should be downloaded
									if (track.isCacheable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !isNowPlayingItem)) {
									// Not the current track any more
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Tell the cache service that this file is playing
							if (playingPlaylist && isNowPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					final int trackCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						final AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							final String fromUri = track.uri;
							if (activity.audioCacheService.contains(fromUri)
									&& activity.audioCacheService.getItem(fromUri).pinned
									&& !(writeAllowed && activity.cachedFileExists(fromUri))) {
								activity.audioCacheService.setPinned(fromUri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(final Boolean changed) {
			// The list is redrawn only when the task ran to completion and changed something.
			if (!isCancelled() && changed && activity.trackList != null) {
				// Refresh the UI with the current list
				final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share text for one track. Example: title T, no album, artist A, year Y gives "T
	 * (A, Y)", then a space and the uri if shouldShareUri is true; an untitled track uses just its
	 * uri. The result is always wrapped in listening_to.
	 */
	private String describeTrack(final AudioItem track) {
		String describer = "";
		if (track != null) {
			final String title = track.title;
			if (title != null && title.length() > 0) {
				final String album = track.album;
				final String artist = track.artist;
				final String year = track.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				describer = title;
				// Brackets are added only when at least one of album, artist or year is present,
				// joined with commas in that order.
				if (hasAlbum || hasArtist || hasYear) {
					describer += " (";
					if (hasAlbum) {
						describer += album;
						if (hasArtist) {
							describer += ", " + artist;
						}
						if (hasYear) {
							describer += ", " + year;
						}
					} else if (hasArtist) {
						describer += artist;
						if (hasYear) {
							describer += ", " + year;
						}
					} else if (hasYear) {
						describer += year;
					}
					describer += ")";
				}
				if (track.shouldShareUri()) {
					if (describer.length() > 0) {
						describer += " ";
					}
					describer += track.uri;
				}
			} else {
				final String url = track.uri;
				if (url != null && url.length() > 0) {
					describer = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, describer);
	}

	/**
	 * Records the pending pair, then checks storage write permission: if granted, the ringtone is
	 * set now; otherwise the system is asked, with a rationale dialog first when Android advises
	 * one. The answer continues in onRequestPermissionsResult, which reads the pending pair.
	 */
	private void requestWritePermission(final int requestCode, final int position) {
		// Here, we request the permissions necessary to access the external
		// storage.
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Do we need to present a rationale for the permission?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// We should show the rationale; do so in an alert.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio171510.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining the rationale ends the flow and clears the pending
									// pair.
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// No rationale, just request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// We already have permission, just set the ringtone.
			switch (requestCode) {
			case RINGTONE_REQUEST:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_REQUEST:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_REQUEST:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// The action completed synchronously, so nothing stays pending.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Explains why settings access is needed and, on OK, opens the write-settings page for this
	 * package with ACTIVITY_REQUEST so onActivityResult resumes the action. Cancel or back clears
	 * the pending pair.
	 */
	private void requestSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							final Intent launchApplicationDetails = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							launchApplicationDetails.setData(Uri.parse("package:"
									+ "com.pritetix.mihrajanatecha3if"));
							startActivityForResult(launchApplicationDetails, ACTIVITY_REQUEST);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Checks external storage, the playlist, the index and the track type before handing the
	 * track, the playlist folder and the ringtone type to SetRingtoneService, which does the copy
	 * and setting. Each failed check shows a toast, some naming the type through getTypeLabel.
	 */
	private void setRingtone(final int position, final int ringtoneType) {
		final String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(position)) {
					track = playlist.getItem(position);
				}
				if (track != null) {
					if (track.type.isLiveStream()) {
						final Toast toast = Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG);
						toast.show();
					} else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						// Only devices with a phone can set the ringtone
						final Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG);
						toast.show();
					} else {
						// Start the actual copy and ringtone setting process
						final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.pritetix.mihrajanatecha3if.SetRingtoneService.AUDIO_ITEM",
								track);
						setRingtoneIntent.putExtra(
								"com.pritetix.mihrajanatecha3if.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setRingtoneIntent.putExtra(
								"com.pritetix.mihrajanatecha3if.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(setRingtoneIntent);
					}
				} else {
					final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			final Toast toast = Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	//
	// Private
	//
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Pause shows only when visible is true and the service plays this playlist; in every other
	 * case play shows.
	 */
	private void updatePlayPauseButtons(final boolean visible) {
		boolean isPlaying = visible;
		if (isPlaying) {
			isPlaying = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * OFF tints the plain icon with the inactive iconColor; ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the plain icon, both ending with defaultIconColor.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				int secondaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				repeatIndicator.setColorFilter(secondaryColor);
				repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * True for any non-null value that differs from lastHtml; while lastHtml is null every
	 * non-null value counts as new.
	 */
	private boolean hasNewHtml(final String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * False without a bound cache service or with a null or empty uri; otherwise whether the cache
	 * path for the uri exists on disk.
	 */
	private boolean cachedFileExists(final String fromUri) {
		return audioCacheService != null && fromUri != null && fromUri.length() > 0
				&& new File(audioCacheService.getPath(fromUri)).exists();
	}

	// The info fields are set: the dialog shows them from the top
	void updateTrackInfoFields() {
		// A zero offset makes onPrepareDialog scroll the description back to the top.
		trackInfoScrollY = 0;
	}

	// The dialog's views are filled from the info fields when it is shown (onPrepareDialog), so
	// there is nothing more to refresh here
	void refreshTrackInfoView() {
	}

	/**
	 * Called when a lookup finishes. Loader state is cleared at once, and the UI work is posted to
	 * the handler so it runs on the main thread whatever thread calls this, replacing dialog 3
	 * with dialog 2. Artist, album and year are emptied, so only title, server status and
	 * description show.
	 */
	void showTrackInfo(final AudioItem track, final MediaResult result) {
		trackInfoLoader = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Show the stream info if there is any, otherwise just the track title.
					if (result != null && result != MediaResult.empty()) {
						final String newline = System.getProperty("line.separator");
						if (result.getTitle().length() > 0) {
							trackInfoTitle = track.title + newline + newline
									+ result.getTitle();
						} else {
							trackInfoTitle = track.title;
						}
						String serverStatus;
						// Any non-zero onlineStatus counts as online.
						if (result.onlineStatus != 0) {
							serverStatus = getString(R.string.metadata_status_online);
						} else {
							serverStatus = getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast = serverStatus + newline
								+ getString(R.string.metadata_current_listeners, result.currentListeners,
										result.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL resets the icon and tints it with the inactive iconColor; SHUFFLE keeps the
	 * current drawable and tints it with defaultIconColor.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's list, reshuffling on SHUFFLE.
	 * The service list is reshuffled only when it does not already share the local order, so a
	 * list the two share is not shuffled twice. The mode name is committed for getShuffleMode.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, updates the indicator, and commits the
	 * mode name for getRepeatMode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping the service's
	 * current track. If the service holds a list other than this activity's, it is replaced only
	 * when it is the same logical playlist; the current index is found again by item, then by uri,
	 * when the service's own index no longer matches its current item.
	 */
	private void updateServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.initialize();
				if (!serviceList.isSameAs(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						// A different playlist playing in the service is left untouched.
						return;
					}
					int currentTrack = serviceList.getCurrentIndex();
					if (currentTrack == -1
							|| !AudioItem.isSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
						// Find the service's current item in the new list, by item and then by uri
						final AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentTrack = newPlaylist.indexOf(serviceItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// A track not found (-1) leaves the new list's own current index as it was.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new list also takes over the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playlistIndex = 0;
		}
	}

	/**
	 * Reuses one Toast so rapid mode changes replace the message instead of queuing new ones.
	 */
	private void showToast(final String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * With -1, defaultIconColor becomes the contrast color of the toolbar theme's color; any other
	 * value is used directly. iconColor is then derived by getInactiveColor when the theme
	 * resolves. Main buttons and time labels take defaultIconColor; the shuffle and repeat
	 * indicators take iconColor.
	 */
	private void applyColors(final int textColor) {
		if (textColor == -1) {
			// Get the default icon color from the theme
			final int defaultIconTheme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			// If the theme attribute gives 0, the previous defaultIconColor stays.
			if (defaultIconTheme != 0) {
				defaultIconColor = ThemeUtils.getContrastColor(ThemeUtils.getToolbarColor(this,
						defaultIconTheme));
			}
		} else {
			defaultIconColor = textColor;
		}
		iconColor = defaultIconColor;
		// Go through the toolbar theme to get the icon color
		final int iconTheme = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (iconTheme != 0) {
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getToolbarColor(this, iconTheme),
					defaultIconColor);
		}

		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(defaultIconColor);
		}
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(defaultIconColor);
		}
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(defaultIconColor);
		}
	}

	/**
	 * Seeds the manager's cached playlist with a builder-made list carrying the key, modes and
	 * class name, then sends EXPAND with the resource array ids, the file name and a
	 * save-after-expanding flag. PLAYLIST_EXPANDED later delivers the list and hides the progress
	 * shown here.
	 */
	private void expandPlaylist() {
		final Intent managerIntent = new Intent(
				"com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio171510_PlaylistManager.class);

		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistKey = "Audio171510/playlist_644928_550641_171510";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio171510_PlaylistManager.setCachedPlaylist(builder.build());
		managerIntent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio171510_track_files);
		managerIntent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio171510_track_titles);
		managerIntent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio171510_track_descriptions);
		managerIntent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio171510_track_types);
		managerIntent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME",
				"Audio171510_playlist.json");
		managerIntent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(managerIntent);
		showRefreshProgress();
	}

	/**
	 * statusText is updated even when the view is missing, so the title can be saved and restored.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Creates the adapter on the first call and later swaps in the current playlist, then restores
	 * the saved scroll. With playOnConnect set, track 0 plays if the service is stopped, or paused
	 * on another playlist, and the flag is cleared.
	 */
	private void refreshList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				final int itemLayoutResourceId = R.layout.audio_list_row_audio171510;
				final PlaylistAdapter adapter = new PlaylistAdapter(this, this,
						this, playlist, itemLayoutResourceId);
				trackList.setAdapter(adapter);
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Start playing the first track if applicable
			if (playOnConnect && playlist != null && audioService != null) {
				final boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				} else if (audioService.isPaused()) {
					if (!playingThisList) {
						playTrack(0);
					}
				}
				playOnConnect = false;
			}
		}
	}

	/**
	 * The stored name wins; the playlist, service and SEQUENTIAL fallbacks apply only when no
	 * preferences object is returned. An unknown stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			final String prefMode = prefs.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(prefMode);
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
	 * Same lookup as getShuffleMode, defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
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

	/**
	 * Example: if the first fully visible row is 7, listIndex 7 is stored and refreshList later
	 * scrolls back to 7; with no fully visible row, 0 is stored. The player state name and current
	 * index are saved alongside when a playlist exists.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				// Nothing is completely visible so put the first item on top
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is connected and holds the same logical playlist as this
	 * activity.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Enables and syncs the seek bar only when the service plays this playlist: max becomes the
	 * duration, progress and the time labels the position (0:00 for -1), and while playing
	 * progressUpdater is posted after 1000 ms. Otherwise the bar is disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// A null titleView, as after onStop or playTrack, means the title is taken
					// again from the service.
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the service and update the current time; changes made by code
				// are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Puts the bar and current time back at zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void setTotalTime(final String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTime(final String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Makes the index current locally, then, if the adapter has a track there and the service is
	 * connected, gives the service this playlist and sends the play action with TRACK_INDEX. If
	 * the binding was lost it binds again; otherwise the seek bar is refreshed now.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		final AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playlistIndex = 0;
			audioService.setAutoStart(false);
			final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			serviceIntent.putExtra("com.pritetix.mihrajanatecha3if.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			// Clearing titleView makes the next updateSeekBar take the title from the service.
			titleView = null;
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(final int ringtoneType) {
		String label = null;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAge) {
		final Intent managerIntent = new Intent(
				"com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.action.LOAD", null,
				this, Audio171510_PlaylistManager.class);
		managerIntent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME",
				"Audio171510_playlist.json");
		managerIntent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(managerIntent);
	}

	/**
	 * The list travels through the manager's cached playlist, which is set just before SAVE is
	 * sent; the intent carries only the file name.
	 */
	private void savePlaylist() {
		final Intent managerIntent = new Intent(
				"com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.action.SAVE", null,
				this, Audio171510_PlaylistManager.class);
		managerIntent.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME",
				"Audio171510_playlist.json");
		Audio171510_PlaylistManager.setCachedPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * Before Android M no runtime check exists for writing settings.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		// Can write by default prior to Marshmallow.
		return true;
	}

	/**
	 * Without a TelephonyManager the device is treated as having a phone; PHONE_TYPE_NONE means it
	 * has none.
	 */
	private boolean hasPhone() {
		// Only devices with a phone can set the ringtone.
		boolean hasPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasPhone;
	}

	/**
	 * Until the menu exists, the request is remembered in progressPending.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem,
					R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			// The refresh menu item may not yet be initialized
			progressPending = true;
		}
	}

	/**
	 * Clears any progress view and any remembered request.
	 */
	void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressPending = false;
	}

	/**
	 * Set ringtone service broadcast receiver.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.pritetix.mihrajanatecha3if.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pritetix.mihrajanatecha3if.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Playlist manager broadcast receiver.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED both adopt the manager's cached playlist, apply the stored repeat
		 * and shuffle modes, sync the service and redraw; LOADED also saves the list and refreshes
		 * the seek bar and pause blinker, and EXPANDED hides the progress. NOT_LOADED starts an
		 * expansion, and an ERROR with status ERROR_EXPANDING hides the progress.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the list is replaced: true when the service has no list or
				// already holds the one being replaced.
				final boolean playingThisList = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode cachedRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode cachedShuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio171510_PlaylistManager.getCachedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = cachedRepeatMode;
					playlist.shuffleMode = cachedShuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (playingThisList) {
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				final boolean playingThisList = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode cachedRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode cachedShuffleMode = getShuffleMode();
				final Playlist expandedPlaylist = Audio171510_PlaylistManager.getCachedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = cachedRepeatMode;
					playlist.shuffleMode = cachedShuffleMode;
					updateServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playingThisList) {
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if (!"com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.pritetix.mihrajanatecha3if.Audio171510.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// A missing STATUS extra does nothing; an unknown name makes valueOf throw.
				final String statusString = intent
						.getStringExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					final PlaylistStatus status = PlaylistStatus
							.valueOf(statusString);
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
	 * Audio cache service broadcast receiver.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Audio service broadcast receiver.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Ignores every playback broadcast unless the service plays this playlist. STATE_CHANGED
		 * updates title, buttons, seek bar and the blinking time, then redraws the list;
		 * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
		 * shows its message as the title.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.pritetix.mihrajanatecha3if.broadcast.STATE_CHANGED".equals(action)) {
					final String stateString = intent
							.getStringExtra("com.pritetix.mihrajanatecha3if.extra.STATE");
					intent.getIntExtra("com.pritetix.mihrajanatecha3if.extra.PLAYER_TYPE", 0);
					// A missing STATE extra makes valueOf throw.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Stopping clears the title unless it already shows the no_track text.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
					}

					final RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.pritetix.mihrajanatecha3if.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int position = intent.getIntExtra(
								"com.pritetix.mihrajanatecha3if.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.pritetix.mihrajanatecha3if.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String nowPlayingText = intent
							.getStringExtra("com.pritetix.mihrajanatecha3if.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						// Prevent an old message that comes late from
						// showing up after playback has stopped
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						// An empty or missing text shows the no_track string.
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				} else if (!"com.pritetix.mihrajanatecha3if.broadcast.TRACK_CHANGED".equals(action)
						&& "com.pritetix.mihrajanatecha3if.broadcast.ERROR".equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.pritetix.mihrajanatecha3if.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	//
	// Members
	//
	private final Handler handler = new Handler();

	//
	// Private members
	//
	private boolean blinkOn = false;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;

	//
	// Private members that do not affect config changes
	//
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Takes the service from the local binder, syncs the seek bar and starts the blinker if
		// this playlist is paused. A service list that is the same playlist replaces the local
		// one, so activity and service share one object and its current index.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist serviceList = audioService.getPlaylist();
				// An empty or missing service list is replaced with ours without starting
				// playback; setAutoStart(false) keeps the hand-over silent.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// A service playing a different non-empty playlist keeps it; only the
					// indicators are refreshed.
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playlistIndex = 0;
						audioService.setAutoStart(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}
				if (playOnConnect) {
					playTrack(0);
					playOnConnect = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// serviceBound false lets playTrack bind again.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Points the cache service at this activity's own cache file.
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("Audio171510_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible; it runs while paused,
	 * and the other states stop it and force the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}

	});

	/**
	 * Reposts itself every 1000 ms only while the service plays, so the updates end by themselves
	 * once playback stops. A position of -1 sets progress -1 and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					final boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
