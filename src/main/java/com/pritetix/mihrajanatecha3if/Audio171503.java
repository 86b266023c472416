/*
 * Runs the screen for one audio playlist: it lists the tracks, drives a bound playback service and
 * mirrors that service's broadcasts in the play and pause buttons, seek bar, elapsed time and
 * title. onCreate either builds the playlist directly from resource arrays or asks the playlist
 * manager service to load or expand it. PlaylistManagerReceiver then installs the result, syncs it
 * into the playback service and refreshes the list. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters. Context-menu actions go through
 * write-settings and storage permission steps before a ringtone request, or start sharing,
 * track-info lookups and cache requests.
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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

////////////////////////////////////////////////////////////////////////////////
//	Class Audio171503
////////////////////////////////////////////////////////////////////////////////
public class Audio171503 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuCreator
{
	////////////////////////////////////////////////////////////////////////////////
	//	Constants
	////////////////////////////////////////////////////////////////////////////////
	private static final String PLAYLIST_FILENAME = "Audio171503_playlist.json";

	/**
	 * Becomes the playlistKey of every playlist this activity builds, both the one built from
	 * resources and the base playlist handed over for expansion, so those playlists carry the same
	 * key.
	 */
	private static final String PLAYLIST_NAME = "Audio171503/playlist_644928_550641_171503";

	/**
	 * Passed to the cache service through switchCache as soon as cacheConnection connects, so
	 * cache lookups from this screen go to this file.
	 */
	private static final String CACHE_FILENAME = "Audio171503_cache.dat";

	////////////////////////////////////////////////////////////////////////////////
	//	Nested Classes
	////////////////////////////////////////////////////////////////////////////////

	////////////////////////////////////////////////////////////////////////////////
	//	Class CacheSyncTask
	////////////////////////////////////////////////////////////////////////////////
	final class CacheSyncTask extends AsyncTask
	{
		// Variables
		Audio171503 activity;

		// Methods
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// The result says whether any cache entry's pin flag or status was changed, so
			// onPostExecute redraws the list only when something really changed. The activity
			// field must be set before execute is called, because every step reads through it.
			boolean changed = false;

			// Nothing can be synced without both a playlist and a bound cache service, so the task
			// then returns false.
			if ((activity.playlist != null) &&
				(activity.cacheService != null))
			{
				boolean wifiAvailable = NetworkState.isWifiAvailable();
				boolean cacheWifiOnly = NetworkState.isCacheWifiOnly();

				if (activity.audioService != null)
				{
					// Worked out once before the loop. When the service plays some other playlist,
					// AudioItem.empty() stands in for the current item, so the rows of this
					// playlist are not matched against a track from another list.
					boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem curItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = activity.playlist.size();

					for (int idx = 0; idx < numItems; ++idx)
					{
						// Checked on every pass so that the cancel(true) in onStop ends the loop
						// early. Changes already made to the cache service stay in place.
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(idx);
				
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(curItem);

							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// Unpin the item unless its cached file is usable
								if (cacheItem.pinned &&
									!(wifiAvailable && activity.isCachedFilePresent(uri)))
								{
									activity.cacheService.setPinned(uri, false);

									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With caching limited to Wi-Fi, a QUEUED entry is sent to
								// download again with the same flags that the "Download to cache"
								// menu item uses. Live streams and items that are not cacheable
								// are skipped.
								if (cacheWifiOnly &&
									(cacheState == CacheItem.CacheState.QUEUED))
								{
									if (item.isCacheable() &&
										!item.type.isLiveStream())
										activity.cacheService.download(item.uri, false, false);
								}
								else if (((cacheState == CacheItem.CacheState.PLAYING)||
													(cacheState == CacheItem.CacheState.STREAMING)) &&
													(!isPlaylistPlaying || !isCurrentItem))
								{
									// A PLAYING or STREAMING mark on an entry that is not the
									// service's current item of this playlist is stale. For
									// example, track 3 was playing and the user then picked track
									// 5, so track 3 is set to STOPPED here.
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current item's cache status is taken from the service: STREAMING
							// or PLAYING while it plays, PAUSED while paused. In any other state
							// the status is left as it is.
							if (isPlaylistPlaying && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else // if (activity.audioService == null)
				{
					// Without a playback service nothing can be current, so only the unpin rule
					// from the branch above is applied.
					int numItems = activity.playlist.size();

					for (int idx = 0; idx < numItems; ++idx)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(idx);

						if (item != null)
						{
							String uri = item.uri;

							if (activity.cacheService.contains(uri) &&
								activity.cacheService.getItem(uri).pinned &&
								!(wifiAvailable && activity.isCachedFilePresent(uri)))
							{
								activity.cacheService.setPinned(uri, false);

								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The value is the Boolean returned by doInBackground. Only the adapter is notified,
			// and only when a change was made and the list view exists.
			boolean changed = (Boolean) result;

			if (!isCancelled() &&
				changed &&
				(activity.trackList != null))
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//	Class AudioServiceReceiver
	////////////////////////////////////////////////////////////////////////////////
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each action below is matched by its full string, and that string must stay identical
			// to the one the IntentFilter registers in onStart.
			String action = intent.getAction();

			// Broadcasts are only handled while the service plays this playlist
			boolean playlistsMatch = isPlayingThisPlaylist();
			
			if (playlistsMatch)
			{
				if ("com.pritetix.mihrajanatecha3if.broadcast.STATE_CHANGED".equals(action))
				{
					// The state arrives as an enum name. Enum.valueOf throws if the name is
					// unknown or the extra is missing, so the sender must always supply a valid
					// name.
					String stateString = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.STATE");
					intent.getIntExtra("com.pritetix.mihrajanatecha3if.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
					
					switch (newState)
					{
						// A new track is starting: the title is taken from the service, the
						// buttons switch to the playing layout, blinking stops with the time left
						// visible, and the position resets to 0:00.
						case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							
							updatePlayPauseButtons(true);

							// Stop blinking
							if ((blinker != null) && (currentTimeView != null))
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							
						}
						break;
						
						case Playing:
						{
							updateSeekBar();
							updatePlayPauseButtons(true);

							// Stop blinking
							if ((blinker != null) && (currentTimeView != null))
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
						
						// The blinker toggles the elapsed-time view on each tick, so a paused
						// position flashes until a Preparing, Playing or Stopped broadcast stops
						// it.
						case Paused:
						{
							updatePlayPauseButtons(false);

							// Start blinking
							if (blinker != null)
							{
								blinker.start();
							}
						}
						break;
						
						case Stopped:
						{
							// onStop clears seekBar, so it is looked up again here before it is
							// reset.
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);

							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							// Stop blinking
							if ((blinker != null) && (currentTimeView != null))
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is blanked only when it does not already show the no-track
							// text. That keeps the no-track message on screen after a stop.
							if ((statusText != null) &&
								!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;
					
						default:
						break;
					}
					
					// Every state change redraws the rows so they can show the new state.
					// trackList is set up in onCreate, so it is not null-checked here.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.pritetix.mihrajanatecha3if.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String temp = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.NOW_PLAYING_TEXT");
					
					// A null or empty now-playing text shows the no-track string. While the
					// service is stopped and the title is not the no-track text, the title is
					// blanked rather than replaced with the new text.
					if ((temp != null) &&
						(temp.length() != 0))
					{
						String curStatusText = "";
						
						if ((audioService != null) &&
							(audioService.getState() == AudioService.PlaybackState.Stopped) &&
							(statusText != null) &&
							!statusText.equals(getString(R.string.no_track)))
						{
							curStatusText = "";
						}
						else
						{
							curStatusText = temp;
						}

						setTrackTitle(curStatusText);
					}
					else
					{
						String curStatusText = getString(R.string.no_track);
						
						setTrackTitle(curStatusText);
					}
				}
				else if ("com.pritetix.mihrajanatecha3if.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position uses the same units as the seek bar's maximum, which
						// updateSeekBar takes from getDuration, and TimeFormatter turns it into
						// the elapsed-time text.
						int seekPos = intent.getIntExtra("com.pritetix.mihrajanatecha3if.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					}
				}
				else if ("com.pritetix.mihrajanatecha3if.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.pritetix.mihrajanatecha3if.broadcast.ERROR".equals(action))
				{
					// The service's error text takes the place of the track title. A broadcast
					// without a message leaves the title unchanged.
					String errorMessage = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.ERROR_MESSAGE");
					
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//	Class AudioCacheServiceReceiver
	////////////////////////////////////////////////////////////////////////////////
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//	Class SetRingtoneReceiver
	////////////////////////////////////////////////////////////////////////////////
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pritetix.mihrajanatecha3if.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.pritetix.mihrajanatecha3if.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//	Class PlaylistManagerReceiver
	////////////////////////////////////////////////////////////////////////////////
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, so it compares the service's
				// playlist with the playlist that was shown up to now. It is true when the service
				// has no playlist or was playing that one.
				boolean updateService = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				// The saved repeat and shuffle modes override whatever modes the loaded playlist
				// carried.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist temp = Audio171503_PlaylistManager.getCurrentPlaylist();

				if (temp != null)
				{
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs first so the service keeps its current track inside
					// the new list, and the list view is refreshed after that.
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// Automatically save playlist
					savePlaylistFile();

					// When the service was on this playlist or had none, it is pointed at the new
					// instance as well. This can repeat what syncServicePlaylist has already set.
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}

					updateSeekBar();

					// A paused playback of this playlist keeps the elapsed time blinking after the
					// reload.
					if ((audioService != null) &&
						isPlayingThisPlaylist() &&
						(audioService.getState() == AudioService.PlaybackState.Paused))
					{
						// Start blinking
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist yet; expand it from the resources
				expandPlaylist();
			}
			else if ("com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// This follows the LOADED branch but does not save, because expandPlaylist already
				// asks the manager to save after expanding.
				boolean updateService = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist temp = Audio171503_PlaylistManager.getCurrentPlaylist();

				if (temp != null)
				{
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
				}

				// The spinner is hidden even when no playlist came back, so a failed expansion
				// does not leave it running.
				hideRefreshProgress();
			}
			else if ("com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status is an enum name, and valueOf throws on an unknown one. Only
				// ERROR_EXPANDING stops the refresh spinner, because expansion is the only request
				// that starts it.
				String statusStr = intent.getStringExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.STATUS");

				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					boolean stopRefreshSpinner = false;
					
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner = true;
						}
						break;
						default:
						break;
					}
					
					if (stopRefreshSpinner)
					{
						hideRefreshProgress();
					}
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//	Variables
	////////////////////////////////////////////////////////////////////////////////
	private static boolean enabledFlag = true;

	/**
	 * Static, so every instance of this activity shares one helper. isParentReachable uses it.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

	private AudioServiceReceiver serviceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * -1 means the value is not set yet. onCreate fills it from StationNames, and the share
	 * actions use it for a fallback station name when they have no text.
	 */
	int artworkFallback = -1;

	// Playlist
	private Playlist playlist;

	// Track info
	int infoScrollY;
	/**
	 * These info fields hold what the track-info dialog shows. showTrackInfo sets them,
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog copies
	 * them into the views.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * The item whose info is being fetched. It is set when Track Info is chosen and read when the
	 * progress dialog is prepared, then cleared once the lookup ends, fails or is cancelled. It is
	 * saved under "GettingTrackInfo".
	 */
	AudioItem pendingItem;
	/**
	 * The lookup that is running. It is cancelled with interruption when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoLoader infoTask;
	/**
	 * isNewErrorHtml compares a track uri with this value. A live-stream lookup starts only when
	 * the two differ, and otherwise the info dialog opens straight away with empty metadata.
	 */
	volatile String lastErrorHtml;
	/**
	 * Inflated in onCreateDialog and read in onPrepareDialog and onSaveInstanceState. It stays
	 * null until the info dialog is first created.
	 */
	private View trackInfoView;
	/**
	 * True while the info dialog is meant to be on screen. The dialog's OK and cancel handlers
	 * clear it.
	 */
	boolean showingTrackInfo;
	
	// Playlist and refresh state
	private boolean playlistExpandable;
	/**
	 * Decides whether the options menu keeps the refresh item. It is only true for expandable
	 * playlists.
	 */
	private boolean needsRefreshAction;
	/**
	 * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * shows the spinner once that item is found.
	 */
	private boolean progressPending;
	/**
	 * onCreate clears it. When it is true, the next service connection or list refresh starts
	 * playing from track 0.
	 */
	private boolean pendingResume;
	
	// Set while the activity is retained across a configuration change
	private boolean retainingConfig;

	// Permission request and track index waiting for a permission result
	private int pendingRequestType = -1;
	/**
	 * Together with pendingRequestType, this carries a ringtone request across the permission
	 * dialogs. Code 1 is ringtone, 2 is notification and 3 is alarm, -1 means nothing is pending,
	 * and both are always reset together.
	 */
	private int pendingTrackIndex = -1;

	// Basic views
	private ImageButton playButton;
	/**
	 * The control views are looked up on first use. onStop clears seekBar and titleView, so the
	 * next use finds them again.
	 */
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView; // Currently Playing: title
	
	// Recycler adapter stuff
	protected LinearLayoutManager layoutManager;
	/**
	 * The list of tracks. refreshTrackList gives it one PlaylistAdapter and afterwards only swaps
	 * that adapter's playlist.
	 */
	protected RecyclerView trackList;
	
	// Player type from the podcast preferences
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareMenuEnabled = true;

	// Context menu options
	private boolean alarmEnabled = true;
	/**
	 * Each flag controls whether its menu item is added and also whether a selection of it is
	 * acted on.
	 */
	private boolean notificationEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean shareEnabled = true;
	
	/**
	 * Set only when cacheConnection connects. When it is null, the cache menu actions start
	 * AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private boolean cacheConnected;

	// Sync task
	private CacheSyncTask cacheTask;
	
	// Service binding stuff
	private AudioService audioService;
	/**
	 * bindRequested stops onStart from binding twice while a connection is pending. onStop unbinds
	 * if either flag is set and then clears both.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;

	/**
	 * The last title passed to setTrackTitle. It is saved with the instance state and compared
	 * with the no-track string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * The visibility the next blink tick applies. It flips after every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so runnables posted to it run on the thread that created it. The
	 * track-info dialogs are changed through it.
	 */
	private final Handler handler = new Handler();
	
	private CacheAccessor cacheLoader;

	/**
	 * Each tick shows or hides the elapsed-time view. The tick interval is set inside BlinkTimer.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else // if (!blinkVisible)
					currentTimeView.setVisibility(View.INVISIBLE);
				
				// The flip happens after the view is changed. If blinkVisible is false when
				// blinking starts, the first tick hides the time.
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Read once in onCreate from the default display. It stays -1 if no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * The toolbar swatch colour. onToolbarSwatchReady stores it and uses it as the control bar
	 * background.
	 */
	private int swatchColor;
	
	/**
	 * Moves the seek bar and elapsed time to the service's position and posts itself again one
	 * second later, but only while the service is playing. After a pause or stop it stops
	 * rescheduling itself.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					
					// A position of -1 means the service has none, so the time shows 0:00 instead
					// of formatting -1.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * The tint for the active controls. applyToolbarTheme replaces this default with the toolbar
	 * contrast colour or the swatch text colour.
	 */
	private int accentColor = 0xdfffffff;

	/**
	 * The tint for the shuffle and repeat indicators when they are off. applyToolbarTheme works it
	 * out from the toolbar colour and the accent colour.
	 */
	private int inactiveColor = 0xdfffffff;

	/**
	 * Builds the share text for an item. The title is followed by whichever of artist, album and
	 * year are present, in brackets and separated by commas, and then by the uri when
	 * shouldShareUri is set. An untitled item uses its uri alone, and a null item gives an empty
	 * body.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if (item != null)
		{
			nowPlayingText = item.title;

			if ((nowPlayingText != null) &&
				(nowPlayingText.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));

				if (hasArtist ||
					hasAlbum ||
					hasYear)
				{
					// Example: title "Song", artist "A", album "B" and no year give "Song (A, B)".
					// Title "Song" with only a year y gives "Song (y)".
					nowPlayingText += " (";

					if (hasArtist)
					{
						nowPlayingText += artist;

						if (hasAlbum)
							nowPlayingText += ", " + album;

						if (hasYear)
							nowPlayingText += ", " + year;
					}
					else if (hasAlbum)
					{
						nowPlayingText += album;

						if (hasYear)
							nowPlayingText += ", " + year;
					}
					else
					{
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}
				
				// The uri is added after the bracketed details with one space before it, for
				// example "Song (A) " followed by the uri.
				if (item.shouldShareUri())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";

					nowPlayingText += item.uri;
				}
			}
			else
			{
				// Without a title the uri is the whole text, and the shouldShareUri check is not
				// made.
				String uri = item.uri;

				if ((uri != null) &&
					(uri.length() > 0))
				{
					nowPlayingText = item.uri;
				}
				else
				{
					nowPlayingText = "";
				}
			}
		}

		// The text is always wrapped in the listening_to format string, so callers get that string
		// even when the item gives an empty body.
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	/**
	 * Stores the request code and track first, because the explanation dialog,
	 * onRequestPermissionsResult and onActivityResult all read them later. If storage access is
	 * already granted the action runs at once and the pending pair is cleared.
	 */
	private void ensureStoragePermission(final int requestCode, int trackIndex)
	{
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			String message = getString(R.string.file_save_permission_request);

			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain first and request the permission if the user agrees
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					// The positive button requests the permission with pendingRequestType as the
					// request code. onRequestPermissionsResult maps that code back to a sound
					// type.
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Yes button clicked
								ActivityCompat.requestPermissions(Audio171503.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);

							}
							break;
							
							case DialogInterface.BUTTON_NEGATIVE:
							{
								// Declining or any other button drops the pending request, so a
								// later grant cannot act on it.
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
							break;
							
							default:
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Dismissing the dialog without a button also drops the pending request.
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// Example: code 2 with track 4 calls setTrackAsSound(4, TYPE_NOTIFICATION). Any code
			// other than 1, 2 or 3 does nothing and only clears the pending pair.
			switch (requestCode)
			{
				case 1:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

				case 2:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

				case 3:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

				default:
				break;
			}

			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to read the saved playlist file, passing the age limit on
	 * to it. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAgeMillis)
	{
		Intent iLoadPlaylist = new Intent("com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.action.LOAD",
			null, this, Audio171503_PlaylistManager.class);
		iLoadPlaylist.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		iLoadPlaylist.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(iLoadPlaylist);
	}
	
	// Steps of the track-info flow that the helpers run when a result arrives

	// The lookup is over: nothing is pending any more
	static void prepareTrackInfo(Audio171503 activity)
	{
		activity.infoTask = null;
		activity.pendingItem = null;
	}

	// The info fields are set: the dialog shows them from the top
	static void updateInfoViews(Audio171503 activity)
	{
		activity.infoScrollY = 0;
	}

	// The dialog's views are filled from the info fields when it is shown (onPrepareDialog), so
	// there is nothing more to refresh here
	static void refreshTrackInfoUi(Audio171503 activity)
	{
	}

	// Fills in the track info and shows the track info dialog
	void showTrackInfo(final AudioItem item, final MediaResult metadata)
	{
		// The pending lookup state is cleared at once in the caller. The dialog changes are posted
		// to the handler so they run on the activity's handler thread.
		infoTask = null;
		pendingItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Now we can remove the "working" dialog for track info
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String separator = System.getProperty("line.separator");

					// MediaResult.empty() is compared by reference, so only that shared instance
					// counts as "no result".
					if ((metadata != null) &&
						(metadata != MediaResult.empty()))
					{
						// We got some track info back
						if (metadata.getTitle().length() > 0)
						{
							// With a stream title the dialog title is the item title, a blank
							// line, and then the stream title, for example "Station", "", "Song"
							// on three lines.
							infoTitle = item.title + separator
								+ separator
									+ metadata.getTitle();
						}
						else
						{
							infoTitle = item.title;
						}

						// Five lines built from the metadata: online or offline, current and
						// unique listeners, peak listeners, maximum listeners, and bitrate.
						infoShoutcast = (metadata.onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator
							+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
									+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
										+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						infoTitle = item.title;
						infoShoutcast = "";
					}

					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those sections for every item.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;

					// Now let's display another dialog
					showingTrackInfo = true;
					// showDialog makes the activity call onPrepareDialog, which copies the fields
					// set above into the dialog's views.
					showDialog(DIALOG_TRACK_INFO);

					isNewErrorHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * In SHUFFLE the drawable is kept and tinted with the accent colour. SEQUENTIAL and any other
	 * mode restore the shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode newMode)
	{
		ImageButton mode_ctrl = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (mode_ctrl != null)
		{
			switch (newMode)
			{
				case SEQUENTIAL:
				{
					mode_ctrl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					mode_ctrl.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				}
				break;
				case SHUFFLE:
				{
					mode_ctrl.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				}
				break;
				default:
				{
					mode_ctrl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					mode_ctrl.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist, the service's playlist, the icon and the saved
	 * preference, and shows a toast only when text is given. The menu paths pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String showToast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;

			// The service's list is shuffled only when its order differs from the activity's. When
			// both fields point to one instance, which onServiceConnected can arrange, it is
			// therefore not shuffled a second time.
			if (newMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(newMode);

		// This preferences file is the one loadShuffleMode and loadRepeatMode read. commit writes
		// synchronously, so a read right afterwards sees the new mode.
		SharedPreferences preferences = getSharedPreferences("com.pritetix.mihrajanatecha3if.AudioActivity", MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor prefsEditor = preferences.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", newMode.name());
				prefsEditor.commit();
			}
		}

		if ((showToast != null) &&
			(showToast.length() > 0))
		{
			showToast(showToast);
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and ONE_TRACK get the accent tint, and
	 * OFF or any other mode gets the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode newMode)
	{
		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatImageView != null)
		{
			switch (newMode)
			{
				case OFF:
				{
					Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatImageView.setImageDrawable(d);
					repeatImageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				}
				break;
				case ONE_TRACK:
				{
					Drawable d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatImageView.setImageDrawable(d);
					repeatImageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				}
				break;
				case ALL_TRACKS:
				{
					Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatImageView.setImageDrawable(d);
					repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImageView.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				}
				break;
				default:
				{
					Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatImageView.setImageDrawable(d);
					repeatImageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				}
				break;
			}
		}
	}

	/**
	 * The service is updated first, then the activity's playlist, the icon and the "REPEAT_MODE"
	 * preference that loadRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String showToast)
	{
		if (audioService != null)
			audioService.setRepeatMode(newMode);

		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}

		updateRepeatIcon(newMode);

		SharedPreferences preferences = getSharedPreferences("com.pritetix.mihrajanatecha3if.AudioActivity", MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor prefsEditor = preferences.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", newMode.name());
				prefsEditor.commit();
			}
		}

		if ((showToast != null) &&
			(showToast.length() > 0))
		{
			showToast(showToast);
		}
	}
	
	////////////////////////////////////////
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
	{
		// The same listener serves the OK and Cancel buttons, so it has to switch on the button it
		// is given. Back or tapping outside goes to onCancelListener instead.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(onCancelListener);

		Dialog d = builder.create();
		
		d.show();
	}
	
	/**
	 * Exactly one of play and pause is visible at any time. The buttons are looked up if the
	 * fields are still empty.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// A playing state counts only when the service plays this playlist. Otherwise the play
		// button stays visible even while some other playlist plays.
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
			
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
			
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns false for a null argument and true when it differs from lastErrorHtml. Example: with
	 * lastErrorHtml null, any non-null uri gives true.
	 */
	private boolean isNewErrorHtml(String html)
	{
		boolean result = false;

		if (html != null)
		{
			result = !html.equals(lastErrorHtml);
		}

		return result;
	}

	// Whether the cached file for the given uri exists
	private boolean isCachedFilePresent(String uri)
	{
		// The checks short-circuit in order, so getPath is only called with a bound cache service
		// and a non-empty uri.
		return (cacheService != null) &&
			(uri != null) &&
			(uri.length() > 0) &&
			new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its current track. If the service
	 * plays some other playlist the method returns and leaves the service alone. If the service
	 * has no playlist, temp is set without any index work.
	 */
	private void syncServicePlaylist(Playlist temp)
	{
		if ((audioService != null) &&
			(temp != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.initialize();

				if (!servicePlaylist.isSameAs(playlist))
				{
					if (servicePlaylist.isSamePlaylist(temp))
					{
						int curIndex = servicePlaylist.getCurrentIndex();

						// The index is worked out again when the service has none or when its item
						// there is no longer the service's current item. The lookup tries the item
						// first and then its uri. Example: the reload moved the current track to
						// position 7, so 7 becomes temp's current index.
						if ((curIndex == -1) ||
							!AudioItem.isSame(servicePlaylist.getItem(curIndex), audioService.getCurrentItem()))
						{
							// Look up the service's current item in the new playlist
							AudioItem curItem = audioService.getCurrentItem();

							if (curItem != null)
							{
								curIndex = temp.indexOf(curItem);

								if (curIndex == -1)
								{
									curIndex = temp.indexOfUri(curItem.uri);
								}
							}
							else
							{
								curIndex = -1;
							}
						}

						// Make that item the current one, if it is there
						if (temp.isValidIndex(curIndex))
							temp.setCurrentIndex(curIndex);

					}
					else
					{
						return;
					}
				}

				// Need to preserve state
				temp.playerState = audioService.getState();
			}

			// The service is given temp here both when it had no playlist and after the index
			// sync.
			audioService.setPlaylist(temp);
			audioService.playlistIndex = 0;
		}
	}
	
	/**
	 * A single Toast is reused, so a quick run of messages replaces the text on screen instead of
	 * queueing several toasts.
	 */
	private void showToast(String msg)
	{
		if ((msg != null) &&
			(msg.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Always asks through the confirm dialog. OK opens the system write-settings screen for this
	 * package, and the answer comes back in onActivityResult with REQUEST_WRITE_SETTINGS, which
	 * continues to ensureStoragePermission.
	 */
	private void ensureSettingsPermission(final int requestCode, int trackIndex)
	{
		pendingRequestType = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Yes button clicked; open the system settings screen
						Intent manageWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						manageWriteSettings.setData(Uri.parse("package:com.pritetix.mihrajanatecha3if"));
						startActivityForResult(manageWriteSettings, REQUEST_WRITE_SETTINGS);

					}
					break;

					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
					break;

					default:
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	////////////////////////////////////////
	private void setTotalTimeText(String text)
	{
		// The view is looked up on first use and any later update is skipped quietly if the layout
		// lacks it.
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * An argument of -1 means the colours come from the toolbar theme, and the accent becomes the
	 * toolbar colour's contrast colour. If that theme cannot be resolved, the accent keeps its
	 * previous value. Any other argument is used as the accent directly.
	 */
	private void applyToolbarTheme(int swatchColor)
	{
		int swatchTextColor;

		if (swatchColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				swatchColor = ThemeUtils.getToolbarColor(this, toolbarTheme);
				swatchTextColor = ThemeUtils.getContrastColor(swatchColor);
				this.accentColor = swatchTextColor;
			}
		}
		else
		{
			this.accentColor = swatchColor;
		}

		// The inactive colour starts equal to the accent and is only replaced when a toolbar theme
		// exists, from which ThemeUtils derives it.
		inactiveColor = this.accentColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0)
		{
			swatchTextColor = ThemeUtils.getToolbarColor(this, toolbarTheme);
			swatchTextColor = ThemeUtils.getInactiveColor(swatchTextColor, this.accentColor);
			inactiveColor = swatchTextColor;
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView)findViewById(R.id.track_title);

		if (titleTextView != null)
		{
			titleTextView.setTextColor(accentColor);
		}

		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);

		if (currentTimeTextView != null)
		{
			currentTimeTextView.setTextColor(accentColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);

		if (totalTimeTextView != null)
		{
			totalTimeTextView.setTextColor(accentColor);
		}
	}

	////////////////////////////////////////
	private void setTrackAsSound(int index, int ringtoneType)
	{
		// The checks run in order: external storage mounted, playlist present, index valid, item
		// not a live stream, and telephony for ringtones. Each failure shows a long toast. When
		// all pass, SetRingtoneService is started with the item, the playlist folder and the sound
		// type.
		boolean externalStorageAvailable = false;
		String state = android.os.Environment.getExternalStorageState();

		if (android.os.Environment.MEDIA_MOUNTED.equals(state))
		{
			externalStorageAvailable = true;
		}
		
		if (externalStorageAvailable)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						boolean canSetSound = true;
						
						// Only the ringtone type needs a phone radio. Notification and alarm
						// sounds can still be set on devices without one.
						if (!hasTelephony() &&
							(ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							canSetSound = false;
							
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						
						if (canSetSound)
						{
							Intent iSetRingtone = new Intent(this, SetRingtoneService.class);
							iSetRingtone.putExtra("com.pritetix.mihrajanatecha3if.SetRingtoneService.AUDIO_ITEM", item);
							iSetRingtone.putExtra("com.pritetix.mihrajanatecha3if.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							iSetRingtone.putExtra("com.pritetix.mihrajanatecha3if.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(iSetRingtone);
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	////////////////////////////////////////
	private void setCurrentTimeText(String text)
	{
		// The view is looked up on first use. onStop does not clear this field, unlike seekBar and
		// titleView.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * The playlist's current index is set first, so the index moves even without a service. The
	 * item is then read through the adapter at the same position, and playback only starts when
	 * the adapter gives an item and the service is bound.
	 */
	private void playTrack(int index)
	{
		// Set the playlist index
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		
		if ((item != null) &&
			(audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playlistIndex = 0;
			audioService.setAutoStart(false);

			// The service's own play action and class are used, and the track index goes in the
			// extra for the service to start from.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pritetix.mihrajanatecha3if.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updateSeekBar set the title from the service
			// again.
			titleView = null;

			// Before the connection exists, the play intent is also used to bind, and
			// onServiceConnected then updates the UI. Once bound, the seek bar is refreshed
			// straight away.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Only the three RingtoneManager types are valid; any other value throws
	 * IllegalArgumentException. Callers therefore map request codes 1 to 3 onto these values first.
	 */
	private String getSoundTypeName(int soundType)
	{
		String str = null;
		
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			str = getString(R.string.ringtone);
			break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
			str = getString(R.string.notification_sound);
			break;
				
			case RingtoneManager.TYPE_ALARM:
			str = getString(R.string.alarm_sound);
			break;

			default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return str;
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// The binder must be the app's LocalBinder, and the service comes from its serviceRef.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			LocalBinder localBinder = (LocalBinder)binder;

			audioService = (AudioService)localBinder.serviceRef.get();
			serviceBound = true;

			updateSeekBar();
			
			if ((audioService.getState() == AudioService.PlaybackState.Paused) && isPlayingThisPlaylist())
			{
				// Start blinking
				if (blinker != null)
				{
					blinker.start();
				}
			}
			
			// Get the playlist from the service
			if ((playlist != null) &&
				(audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no or an empty playlist is given this one. If it already plays
				// this playlist, the activity takes the service's instance and hands it to the
				// adapter, so both share one object and its state. With any other playlist both
				// are left as they are.
				if ((servicePlaylist == null) ||
					(servicePlaylist.size() == 0))
				{
					// The service doesn't have a playlist
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Our playlist is playing
					playlist = servicePlaylist;
					audioService.playlistIndex = 0;
					audioService.setAutoStart(false);

					final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A deferred resume starts track 0 now that the service exists.
				if (pendingResume)
				{
					playTrack(0);
					pendingResume = false;
				}
			}
			
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared, and audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private Toast toast = null;

	////////////////////////////////////////
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className,
											IBinder binder)
		{
			// Stores the cache service and points it at this activity's cache file at once, before
			// any other call uses it.
			LocalBinder lb = (LocalBinder)binder;
			
			cacheService = (AudioCacheService)lb.serviceRef.get();
			cacheConnected = true;

			cacheService.switchCache(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Dropping cacheLoader with the connection means a later connection starts with a
			// fresh loader.
			cacheConnected = false;
			cacheLoader = null;
		}
	};

	////////////////////////////////////////
	private Playlist.RepeatMode loadRepeatMode()
	{
		// The stored name wins and defaults to OFF when missing, for example a stored "ONE_TRACK"
		// gives ONE_TRACK. valueOf throws on an unknown name. The fallback chain only runs if the
		// preferences object is null.
		Playlist.RepeatMode result = null;
		SharedPreferences preferences = getSharedPreferences("com.pritetix.mihrajanatecha3if.AudioActivity", MODE_PRIVATE);

		if (preferences != null)
		{
			String modeStr = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(modeStr);
		}

		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}

		return result;
	}
	
	////////////////////////////////////////
	private Playlist.ShuffleMode loadShuffleMode()
	{
		// Same scheme as loadRepeatMode, under "PLAYLIST_MODE" with SEQUENTIAL as the default.
		Playlist.ShuffleMode result = null;
		SharedPreferences preferences = getSharedPreferences("com.pritetix.mihrajanatecha3if.AudioActivity", MODE_PRIVATE);

		if (preferences != null)
		{
			String modeStr = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(modeStr);
		}

		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}

	////////////////////////////////////////
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * The dialog ids used by showDialog, onCreateDialog and onPrepareDialog. They are
	 * package-visible statics so showTrackInfo and code in the package can remove or show these
	 * dialogs.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Saves the first fully visible row under "listIndex", which refreshTrackList scrolls back to,
	 * with NO_POSITION stored as 0. It also saves the playlist's player state and current index.
	 * Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (pos == RecyclerView.NO_POSITION)
				pos = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", pos);

					// Sync playlist state
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when the service is bound, a playlist exists and the service's playlist is the
		// same playlist as this one.
		boolean result = (audioService != null) && (playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist());
		
		return result;
	}

	private boolean canWriteSettings()
	{
		// From API 23 writing system settings needs the user's explicit grant, and earlier
		// versions always allow it.
		return Build.VERSION.SDK_INT >= 23 ?
			  Settings.System.canWrite(this) :
			  true;
	}

	////////////////////////////////////////////////////////////////////////////////
	//	Base Overrides
	////////////////////////////////////////////////////////////////////////////////
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent screens come from a resource array, which the base activity uses for
		// navigation.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The shared static helper decides this with the "material" style argument.
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// When the user comes back from the write-settings screen, a pending ringtone request goes
		// on to the storage permission step only if the grant is now in place and both pending
		// values are set. Otherwise the request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestType != -1) &&
					(pendingTrackIndex != -1))
				{
					ensureStoragePermission(pendingRequestType,
						pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// onBackPressed
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the activity's playlist to the service and starts it at the
					// playlist's current index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;

					Intent iStart = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					iStart.putExtra("com.pritetix.mihrajanatecha3if.extra.TRACK_INDEX", trackIndex);
					iStart.putExtra("com.pritetix.mihrajanatecha3if.extra.PLAYER_TYPE", 0);
					startService(iStart);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent iPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(iPause);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent iStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(iStop);
				}
			}
			else if (id == R.id.prev)
			{
				// If the service plays this playlist it moves to the previous track itself.
				// Otherwise only the list's current index moves and the rows are redrawn, and
				// nothing starts playing.
				if (isPlayingThisPlaylist())
				{
					Intent iPrevious = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(iPrevious);
				}
				else if (playlist != null)
				{
					playlist.previous();
					
					RecyclerView.Adapter adapter = trackList.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// The same split as previous: the service advances when it plays this playlist,
				// otherwise only the list's index moves, recorded as a manual advance.
				if (isPlayingThisPlaylist())
				{
					Intent iNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(iNext);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = trackList.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode newMode;

				// The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the saved
				// mode, not the playlist field.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					newMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode newMode;
				Playlist.RepeatMode curMode = loadRepeatMode();
					
				// The repeat button cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and
				// each step shows its own toast.
				switch (curMode)
				{
					case OFF:
					{
						newMode = Playlist.RepeatMode.ONE_TRACK;

						setRepeatMode(newMode, getString(R.string.repeating_current_song));
					}
					break;
					
					case ONE_TRACK:
					{
						newMode = Playlist.RepeatMode.ALL_TRACKS;

						setRepeatMode(newMode, getString(R.string.repeating_all_songs));
					}
					break;
						
					case ALL_TRACKS:
					{
						newMode = Playlist.RepeatMode.OFF;

						setRepeatMode(newMode, getString(R.string.repeat_is_off));
					}
					break;

					default:
					break;
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//	Event Handlers
	////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;
		
		// Items carry the track position as their item id and the action as their group id; see
		// onCreateContextMenu.
		int index = item.getItemId();
		
		// An id of -1 means there is no track for the item
		if (index != -1)
		{
			result = true;
			
			switch (item.getGroupId())
			{
				// Setting a sound needs the write-settings grant first and then storage access.
				// The same code, 1 to 3, is carried through both steps so the right sound type is
				// set at the end.
				case 1: // Ringtone
				{
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							ensureStoragePermission(1, index);
						else
							ensureSettingsPermission(1, index);
					}
				}
				break;
					
				case 2: // Notification sound
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
							ensureStoragePermission(2, index);
						else
							ensureSettingsPermission(2, index);
					}
				}
				break;
					
				case 3: // Alarm sound
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
							ensureStoragePermission(3, index);
						else
							ensureSettingsPermission(3, index);
					}
				}
				break;
					
				// Shares the text from buildNowPlayingText for the chosen row. The station-name
				// fallback is used only if that text is empty.
				case 4: // Share
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;

						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(index);

							if (selectedItem != null)
							{
								String status = buildNowPlayingText(selectedItem);

								if (status.length() == 0)
									status = getString(R.string.listening_to, StationNames.getName(this, artworkFallback));
								
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
							startActivity(shareIntent);
					}
				}
				break;
					
				// Live and non-live items take the same path here. onPrepareDialog for the
				// progress dialog decides which lookup to run from pendingItem.
				case 6: // Track Info
				{
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);
 
						if (selectedItem != null)
						{
							boolean liveStream = selectedItem.type.isLiveStream();

							if (!liveStream)
							{
								pendingItem = selectedItem;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							}
							else
							{
								pendingItem = selectedItem;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
				}
				break;
					
				// Only cacheable, non-live items are handled. Without the cache service the
				// download is requested by intent, with AUTOPLAY true to match the third flag
				// given to download in the other branch.
				case 11: // Play from cache
				{
					if (playlist != null)
					{
						AudioItem itemToPlay = playlist.getItem(index);

						if (itemToPlay != null)
						{
							if (itemToPlay.isCacheable() &&
								!itemToPlay.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(itemToPlay.uri, false, true);
								}
								else
								{
									Intent iDownload = new Intent("com.pritetix.mihrajanatecha3if.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									iDownload.putExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI", itemToPlay.uri);
									iDownload.putExtra("com.pritetix.mihrajanatecha3if.extra.AUTOPLAY", true);
									startService(iDownload);
								}
							}
						}
					}
				}
				break;
					
				// The same as play-from-cache except that the download does not start playback,
				// with the flag false in both branches.
				case 12: // Download to cache
				{
					if (playlist != null)
					{
						final AudioItem itemToCache = playlist.getItem(index);

						if (itemToCache != null)
						{
							if (itemToCache.isCacheable() &&
								!itemToCache.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(itemToCache.uri, false, false);
								}
								else
								{
									Intent iDownload = new Intent("com.pritetix.mihrajanatecha3if.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									iDownload.putExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI", itemToCache.uri);
									iDownload.putExtra("com.pritetix.mihrajanatecha3if.extra.AUTOPLAY", false);
									startService(iDownload);
								}
							}
						}
					}
				}
				break;
					
				// Cancels the item's download, and only when the cache service is bound. With no
				// service nothing happens.
				case 13: // Remove from cache
				{
					if ((playlist != null) &&
						(cacheService != null))
					{
						AudioItem removeItem = playlist.getItem(index);

						if (removeItem != null)
						{
							cacheService.cancelDownload(removeItem.uri);
						}
					}
				}
				break;
					
				case 14: // Select
				{
					playTrack(index);
				}
				break;
					
				case 15: // Play
				{
					playTrack(index);
				}
				break;
					
				// Pause only acts when the chosen row is the current track of the playlist the
				// service is playing. Other rows are ignored.
				case 16: // Pause
				{
					boolean changed = false;
					
					if ((audioService != null) &&
						(playlist != null) &&
						isPlayingThisPlaylist())
					{
						changed = playlist.isCurrentIndex(index);
					}
					
					if (changed)
					{
						audioService.playlistIndex = 0;
						audioService.setAutoStart(false);
						
						Intent iPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(iPause);
					}
				}
				break;
					
				case 17: // Stop
				{
					boolean changed = false;
					
					if ((audioService != null) &&
						(playlist != null) &&
						isPlayingThisPlaylist())
					{
						changed = playlist.isCurrentIndex(index);
					}
					
					if (changed)
					{
						audioService.playlistIndex = 0;
						audioService.setAutoStart(false);
						
						Intent iStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(iStop);
					}
				}
				break;
					
				// If the row is the current track of the playing playlist, the service seeks to 0
				// and the cached position is reset as well. Otherwise only the cached position is
				// reset, which needs the cache service. The rows are redrawn only if something
				// changed.
				case 18: // Rewind
				{
					boolean changed = false;
					
					if ((audioService != null) &&
						(playlist != null))
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index))
						{
							audioService.playlistIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setPosition(playlist.getUri(index), 0);
							changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setPosition(playlist.getUri(index), 0);
							changed = true;
						}
					}
					
					if (changed)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();
						
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
				
				// Deletes the cached file directly or, without the cache service, through a DELETE
				// intent to AudioCacheService.
				case 19: // Delete from cache
				{
					if (playlist != null)
					{
						final AudioItem itemToUncache = playlist.getItem(index);

						if (itemToUncache != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(itemToUncache.uri);
							}
							else
							{
								Intent iDelete = new Intent("com.pritetix.mihrajanatecha3if.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								iDelete.putExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI", itemToUncache.uri);
								startService(iDelete);
							}
						}
					}
				}
				break;
					
				// Any other group id is left to the superclass through result being false.
				default:
				{
					// Not one of the menu items we're handling
					result = false;
				}
				break;
			}
		}

		if (!result)
			result = super.onContextItemSelected(item);
		
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio171503_activity_title);

		// Get the widgets
		ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);

		if (playerControls != null)
		{
			// The stub is inflated with the music controls layout. Clearing the inflated id keeps
			// the root's own id, which onToolbarSwatchReady looks up as R.id.music_controls.
			playerControls.setLayoutResource(R.layout.music_controls);
			playerControls.setInflatedId(View.NO_ID);

			View inflated = playerControls.inflate();

			if (inflated == null)
				playerControls.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
			
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
			
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// trackList has to exist in the layout, because it is used here and later without a null
		// check.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (artworkFallback == -1)
			artworkFallback = StationNames.getDefaultIndex(this);

		// The activity may be recreated while track info is being shown or fetched
		boolean gettingTrackInfo = false;
		
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			// True when an info lookup was pending or the info dialog was open when the activity
			// was saved.
			gettingTrackInfo = (pendingItem != null) || showingTrackInfo;

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
			{
				// A restored title is shown at once, before the playlist or the service is ready.
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingResume = false;
		
		// Get the data for the list
		if (!Audio171503_PlaylistManager.isLoadingOrExpanding(this))
		{
			// First, check to see if this playlist can be expanded at all
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio171503_track_types,
				R.array.Audio171503_track_files);

			// An expandable playlist is loaded from the saved file by the manager. A
			// non-expandable one is built here from the resource arrays.
			if (playlistExpandable)
			{
				needsRefreshAction = true;

				// Without track info in progress, the saved file is accepted only when it is at
				// most 86,400,000 ms old (24 × 60 × 60 × 1000, one day). With track info in
				// progress the limit passed is 0.
				boolean skipJsonFile = !showingTrackInfo &&
					!gettingTrackInfo;
				long maxAgeMs = skipJsonFile ?
					86400000L :
					0L;

				loadPlaylistFile(maxAgeMs);
			}
			else // if (!playlistExpandable)
			{
				// Built synchronously from the four resource arrays with the saved modes, so no
				// manager broadcast is involved and the list is filled at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistKey = PLAYLIST_NAME;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
					R.array.Audio171503_track_files,
					R.array.Audio171503_track_titles,
					R.array.Audio171503_track_descriptions,
					R.array.Audio171503_track_types);
				resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();

				// Add the expanded list to the track list
				refreshTrackList();
			}
		}
		else // if (Audio171503_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The manager is busy and will broadcast its result. Without saved state the
			// expandable flags are worked out again here, and with saved state they were restored
			// above.
			if (savedInstanceState == null)
			{
				needsRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio171503_track_types,
					R.array.Audio171503_track_files);
			}
			// else - nothing to do, remembered everything from the saved instance

			if (Audio171503_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// The hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		// Apply the default toolbar colours to the controls
		applyToolbarTheme(-1);
	}

	@Override
    protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The info view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});

				result = builder.create();
			}
			break;
				
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup with interruption and removes
				// the dialog, so the next showDialog builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
				
			default:
			{
				result = super.onCreateDialog(id);
			}
			break;
		}
		
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Share is always shown as an action with its icon, or removed when disabled. The refresh
		// item is stored for the spinner only when it is kept, and a spinner requested earlier is
		// applied now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needsRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			
			if (progressPending)
				showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// This overload of the superclass is given the inflater and the menu that has just been
		// prepared.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	protected void onDestroy()
	{
		// The running lookup is cancelled and the service reference is dropped so nothing here
		// uses the service after destruction.
		super.onDestroy();

		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingItem = null;

		audioService = null;
	}

	////////////////////////////////////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		final int id = item.getItemId();

		switch (id)
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent iStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(iStop);
				}

				handled = true;
			}
			break;

			case R.id.refresh:
			{
				// Refresh saves the scroll position first, so the list returns to the same place
				// after the expanded playlist arrives.
				savePlaybackPosition();

				expandPlaylist();

				handled = true;
			}
			break;
			
			case R.id.share:
			{
				String status = "";

				// With a prepared service, the text is the listening_to string with the service's
				// now-playing text, skipped when that text is empty or equals the no-track string,
				// followed by the uri if the item allows it. Otherwise the text is built from the
				// playlist's current item in the same way.
				if ((audioService != null) &&
					audioService.isPrepared())
				{
					String trackTitle = audioService.getNowPlayingText();
					String noTrack = getString(R.string.no_track);

					if ((trackTitle != null) &&
						(trackTitle.length() > 0) &&
						!trackTitle.equals(noTrack))
						status = getString(R.string.listening_to, trackTitle);

					AudioItem audioItem = audioService.getCurrentItem();

					if ((audioItem != null) &&
						audioItem.shouldShareUri())
					{
						if (status.length() > 0)
							status += " ";

						status += audioItem.uri;
					}
				}
				else if ((playlist != null) &&
						(playlist.getCurrentIndex() != -1))
				{
					// The service is not ready; build the same text it would produce
					status = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (status.length() == 0)
					status = getString(R.string.listening_to, StationNames.getName(this, artworkFallback));

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);

				startActivity(shareIntent);
				
				handled = true;
			}
			break;
				
			// handled stays false for both shuffle items, so super.onOptionsItemSelected is also
			// called for them.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;

			case R.id.repeat_mode_off:
			{
				// Repeat items are only handled while a playlist exists. Without one they fall
				// through to the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					
					handled = true;
				}
			}
			break;
			
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
			}
			break;
			
			default:
			{
			}
			break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}
	
	////////////////////////////////////////
	@Override
	protected void onPause()
	{
		// The scroll position is saved on every pause, so it also survives a recreation.
		super.onPause();

		savePlaybackPosition();

		retainingConfig = false;
	}

	////////////////////////////////////////
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// For the info dialog, each section is shown only when its text is non-empty. For the
		// progress dialog, the lookup matching pendingItem's type is started.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo &&
				(trackInfoView != null))
			{
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleTextView != null)
				{
					if ((infoTitle != null) &&
						(infoTitle.length() > 0))
					{
						titleTextView.setText(infoTitle);
					}
					else
					{
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if ((infoArtist != null) &&
					(infoArtist.length() > 0))
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistTextView != null)
					{
						artistTextView.setText(infoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if ((infoAlbum != null) &&
					(infoAlbum.length() > 0))
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumTextView != null)
					{
						albumTextView.setText(infoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if ((infoYear != null) &&
					(infoYear.length() > 0))
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearTextView != null)
					{
						yearTextView.setText(infoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if ((infoShoutcast != null) &&
					(infoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(infoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if ((infoDescription != null) &&
					(infoDescription.length() > 0))
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionTextView != null)
					{
						descriptionTextView.setText(infoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// The scroll is posted instead of run at once, so it applies after the
							// description text has been set and laid out.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = pendingItem;

			if (item != null)
			{
				// Live streams are looked up through MediaLookup only when isNewErrorHtml is true
				// for the uri. Otherwise the info dialog opens at once with empty metadata.
				if (item.type.isLiveStream())
				{
					if (isNewErrorHtml(item.uri))
					{
						pendingItem = item;

						MediaLookup lookup = new MediaLookup(new Audio171503_TrackLookupListener(this, item));
						infoTask = lookup;
						lookup.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, MediaResult.empty());
					}
				}
				else // Not a live stream
				{
					pendingItem = item;

					TrackInfoCallback listener = new Audio171503_TrackInfoReceiver(this, item);
					
					if (item.isAsset())
					{
						LocalInfoTask localTask = new LocalInfoTask(listener);
						infoTask = localTask;

						try
						{
							String assetPath = item.uri;
							// After a restore the list may still be loading; the manager's list is the one it gets
							Playlist folderList = (playlist != null) ? playlist : Audio171503_PlaylistManager.getCurrentPlaylist();
							String cacheFolder = (folderList != null) ? folderList.folder : null;
							
							// Example: folder "audio" and uri "a.mp3" open the asset
							// "audio/a.mp3". A null or empty folder uses the uri unchanged.
							if ((cacheFolder != null) && !"".equals(cacheFolder))
								assetPath = cacheFolder + "/" + assetPath;

							localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException ioe)
						{
							// When the asset cannot be opened, the pending state is cleared and
							// the progress dialog is replaced by a toast.
							ioe.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										// Now we can remove the "working" dialog for track info
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										Toast.makeText(Audio171503.this, R.string.metadata_could_not_be_retrieved, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else // if (!item.isAsset())
					{
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						infoTask = streamTask;

						streamTask.execute(item.uri);
					}
				}
			}
			else
			{
				// Without a pending item, for example after it was cleared, the progress dialog is
				// removed and a not-available toast is shown.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Now we can remove the "working" dialog for track info
							removeDialog(DIALOG_GETTING_TRACK_INFO);

							Toast.makeText(Audio171503.this, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	
	////////////////////////////////////////
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result;

		// Shuffle mode
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

		if (shuffleMode != null)
		{
			SubMenu submenu = shuffleMode.getSubMenu();

			if (submenu != null)
			{
				int itemIndex;
				Playlist.ShuffleMode pmode = loadShuffleMode();

				// Only the submenu item matching the saved mode is checked, and the group's
				// single-choice behaviour in the menu resource is expected to uncheck the other
				// items.
				if (pmode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					itemIndex = R.id.shuffle_mode_off;
				}
				else
				{
					itemIndex = R.id.shuffle_mode_on;
				}

				MenuItem item = submenu.findItem(itemIndex);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// Repeat mode
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

		if (repeatMode != null)
		{
			SubMenu submenu = repeatMode.getSubMenu();

			if (submenu != null)
			{
				int itemIndex;
				Playlist.RepeatMode rmode = loadRepeatMode();

				switch (rmode)
				{
					case OFF:
					{
						itemIndex = R.id.repeat_mode_off;
					}
					break;

					case ONE_TRACK:
					{
						itemIndex = R.id.repeat_mode_single;
					}
					break;

					case ALL_TRACKS:
					{
						itemIndex = R.id.repeat_mode_all;
					}
					break;

					default:
					{
						itemIndex = R.id.repeat_mode_off;
					}
					break;
				}

				MenuItem item = submenu.findItem(itemIndex);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		// Codes 1 to 3 match the ones ensureStoragePermission asks with. An empty result array
		// means the request was cancelled, and the sound is then not set.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			}
			break;
		}

		// The pending pair is cleared after any result, including codes handed to the superclass.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	////////////////////////////////////////
	@Override
	protected void onRestart()
	{
		// Only expandable playlists are checked. An EXPANDED status triggers a new expansion,
		// SAVED reloads the file if it is less than a day old, and any other status does nothing.
		super.onRestart();
	 
		if (playlistExpandable)
		{
			AdManager.refreshAds();
			PlaylistStatus status = Audio171503_PlaylistManager.getStatus(this);
		
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load the expansion from the JSON file and update
				loadPlaylistFile(86400000L);
			}
		}
	}

	////////////////////////////////////////
	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	////////////////////////////////////////
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	////////////////////////////////////////
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change, and onPause clears
		// the mark again.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	////////////////////////////////////////
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The keys written here must match the ones onCreate reads back.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo &&
			(trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
			{
				// The scroll offset is read from the live view only while the info dialog is open.
				// Otherwise no offset is written and onCreate falls back to 0.
				infoScrollY = scrollView.getScrollY();
				
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	////////////////////////////////////////
	@Override
	protected void onStart()
	{
		super.onStart();

		// Set player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind the service
		if (!serviceBound &&
			!bindRequested)
		{
			bindRequested = true;
			Intent iStart = new Intent("com.pritetix.mihrajanatecha3if.audio.action.START", null, this, AudioService.class);
			iStart.putExtra("com.pritetix.mihrajanatecha3if.extra.PLAYER_TYPE", 0);
			bindService(iStart, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pritetix.mihrajanatecha3if.broadcast.STATE_CHANGED");
			filter.addAction("com.pritetix.mihrajanatecha3if.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pritetix.mihrajanatecha3if.broadcast.POSITION_CHANGED");
			filter.addAction("com.pritetix.mihrajanatecha3if.broadcast.TRACK_CHANGED");
			filter.addAction("com.pritetix.mihrajanatecha3if.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
		
			if (serviceReceiver != null)
				registerReceiver(serviceReceiver, filter, "com.pritetix.mihrajanatecha3if.permission.PLAYBACK_BROADCAST", null);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pritetix.mihrajanatecha3if.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pritetix.mihrajanatecha3if.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Refreshes the controls at once from whatever service state is known.
		updateSeekBar();
	}

	////////////////////////////////////////
	@Override
	protected void onStop()
	{
		super.onStop();

		// Only save if the playlist manager is not saving or expanding the playlist itself
		if (playlistExpandable &&
			!Audio171503_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinds even when the connection is still pending, since bindRequested alone also
		// counts.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (serviceReceiver != null)
		{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Our activity is stopping, so get rid of the references
		titleView = null;
		seekBar = null;
		
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
	{
		// -1 means there is no swatch, so the control bar background is left unchanged. The text
		// colour is passed to applyToolbarTheme in either case.
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;

			// Use the swatch colour as the background of the music controls
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);

			if (controlLayout != null)
				controlLayout.setBackgroundColor(this.swatchColor);
		}

		applyToolbarTheme(swatchTextColor);
	}

	// onUserLeaveHint
	@Override
	protected void onUserLeaveHint()
	{
	}

	private void updateSeekBar()
	{
		// The seek bar is found again on every call because onStop sets the field to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// The bar can only be dragged while the service plays this playlist. Otherwise it is
			// disabled and left as it is.
			if ((audioService == null) ||
				!isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);

				// The maximum is set to the service's duration, and a position or duration of -1
				// is shown as 0:00. While playing, progressUpdater is scheduled to keep the bar
				// moving.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
	
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					
					int currentPos = audioService.getPosition();
	
					if (currentPos != -1)
					{
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int totalDuration = audioService.getDuration();
					
					if (totalDuration != -1)
						setTotalTimeText(TimeFormatter.format(totalDuration));
					else
						setTotalTimeText("0:00");
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
	
				// The listener is replaced on every call. Drags seek the service only if it still
				// plays this playlist when the drag happens, but the time label follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBarNow, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingThisPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
	
					@Override
					public void onStartTrackingTouch(SeekBar seekBarNow)
					{
					}
	
					@Override
					public void onStopTrackingTouch(SeekBar seekBarNow)
					{
					}
				});
			
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	////////////////////////////////////////
	private void setTrackTitle(String title)
	{
		// The text is stored even when the title view is missing, so it can still be saved and
		// restored.
		statusText = title;
		
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	////////////////////////////////////////
	private void savePlaylistFile()
	{
		// The manager reads the playlist from its static current slot, so the slot is filled
		// before the service is started.
		Intent iSavePlaylist = new Intent("com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.action.SAVE",
			null, this, Audio171503_PlaylistManager.class);

		iSavePlaylist.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio171503_PlaylistManager.setCurrentPlaylist(playlist);

		startService(iSavePlaylist);
	}

	////////////////////////////////////////
	private boolean hasTelephony()
	{
		// Assumes telephony is present when no TelephonyManager is returned. Only PHONE_TYPE_NONE
		// counts as no phone.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		
		return result;
	}
	
	private MenuItem refreshItem;

	private void refreshTrackList()
	{
		// The adapter is created once with this activity as click listener and context-menu
		// creator. After that only its playlist is swapped. The saved scroll index is then
		// restored.
		if (trackList != null)
		{
			if (trackList.getAdapter() == null)
			{
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio171503));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();

				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Restore the list scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// A deferred resume starts track 0 only when the service is stopped, or paused on some
			// other playlist. The flag is cleared either way.
			if (pendingResume &&
				(playlist != null) &&
				(audioService != null))
			{
				boolean isNowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !isNowPlaying))
				{
					playTrack(0);
				}

				pendingResume = false;
			}
		}
	}

	private void expandPlaylist()
	{
		// Builds an empty base playlist with this key and the saved modes, stores it as the
		// manager's current playlist, and sends the four resource array ids. The manager answers
		// with PLAYLIST_EXPANDED or ERROR and saves the result itself.
		Intent iExpandPlaylist = new Intent("com.pritetix.mihrajanatecha3if.Audio171503.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio171503_PlaylistManager.class);

		// set up playlist
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistKey = PLAYLIST_NAME;
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = getClass().getName();
		Playlist basePlaylist = builder.build();
		Audio171503_PlaylistManager.setCurrentPlaylist(basePlaylist);

		// necessary to expand
		iExpandPlaylist.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILES_RES_ID", R.array.Audio171503_track_files);
		iExpandPlaylist.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio171503_track_titles);
		iExpandPlaylist.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio171503_track_descriptions);
		iExpandPlaylist.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio171503_track_types);
		iExpandPlaylist.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		iExpandPlaylist.putExtra("com.pritetix.mihrajanatecha3if.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(iExpandPlaylist);
		showRefreshProgress();
	}

	private void showRefreshProgress()
	{
		// Before the menu exists, the request is only remembered in progressPending, and
		// onCreateOptionsMenu applies it later.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}

		progressPending = false;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0)
		{
			playTrack(position);
		}
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each item uses the action code as its group id and the row position as its item id, and
		// onContextItemSelected decodes both. Track Info is offered only for a non-null item, and
		// Ringtone only on devices with telephony.
		if ((playlist != null) &&
			playlist.isValidIndex(position))
		{
			AudioItem selectedItem = playlist.getItem(position);
			
			if (selectedItem != null)
			{
				menu.setHeaderTitle(selectedItem.title);

				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Set up context menu
			if (ringtoneEnabled &&
				hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

	}
}
