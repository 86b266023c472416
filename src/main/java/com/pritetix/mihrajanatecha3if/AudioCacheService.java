package com.pritetix.mihrajanatecha3if;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * AudioCacheService downloads audio files into a local cache and keeps
 * track of their state.
 * 
 * Saving and loading of the cache index is done by the AudioCacheSaver
 * and AudioCacheLoader services. The cache is also saved when this
 * service is destroyed (onDestroy). When switching caches, the current
 * cache is saved first and the new one is loaded once the save is done.
 */
public class AudioCacheService extends Service implements CacheAccessor {

    /**
     * The name of the cache file used to load and save the cache.
     */
    private String cacheFileName = "";
    /**
     * The name of a cache file to load once the running save has finished.
     */
    private String pendingFileName = "";
    /**
     * True if we are saving or loading.
     */
    private boolean saving;
    private boolean loading;
    /**
     * Name of the file whose save or load is running, or empty. Used to drop repeat requests and
     * to match the replies from the saver and loader.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * This is the object we use for the actual caching.
     */
    private CacheAccessor cache = new AudioCacheMap();
    
    private final Handler handler = new Handler();

    // Saving method
    
    /**
     * Saves the cache to a file. The file I/O is done by the
     * AudioCacheSaver service.
     * @param filename
     */
    private void startSave(String filename) {
        // start the save if there is a file name and a cache,
        // and this file is not being saved yet
        if (filename != null && filename.length() > 0 && cache != null 
                && !filename.equals(savingFileName)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            // The cache travels to the saver inside the intent, so it must be an AudioCacheMap
            // here. Any other CacheAccessor would fail this cast.
            i.putExtra("com.pritetix.mihrajanatecha3if.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            i.putExtra("com.pritetix.mihrajanatecha3if.extra.FILENAME", filename);
            
            // The flags are set before the service starts. Until the saver reports back and the
            // receiver clears savingFileName, a second request for the same file is dropped by the
            // guard above.
            saving = true;
            savingFileName = filename;
            startService(i);
        }
    }
    
    // Load method
    
    /**
     * Loads the cache from a file on storage. The file I/O is done by the
     * AudioCacheLoader service.
     * @param filename
     */
    final void startLoad(String filename) {
        // start the load if there is a file name and a cache,
        // and this file is not being loaded yet
        if (filename != null && filename.length() > 0 && cache != null 
                && !filename.equals(loadingFileName)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.pritetix.mihrajanatecha3if.extra.FILENAME", filename);
            
            loading = true;
            loadingFileName = filename;
            startService(i);
            
            // If the load started here is the one switchCache queued, the request is now served
            // and must not be started again after the next save.
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Switches to another cache file. If a cache file is in use, it is saved
     * first and the new one is loaded when the save has finished.
     */
    public final void switchCache(String filename) {
        // An empty name is ignored.
        if (filename.length() > 0) {
            if (cacheFileName != null && cacheFileName.length() != 0) {
                if (!filename.equals(cacheFileName)) {
                    // The new name is parked before the save starts, and the saver receiver loads
                    // it on SAVED, CANCELLED or ERROR. If startSave drops the call because this
                    // file is already being saved, the pending name is loaded when that running
                    // save finishes.
                    pendingFileName = filename;
                    startSave(cacheFileName);
                } else {
                    // Switching to the file already in use cancels any switch still waiting for a
                    // save.
                    pendingFileName = "";
                }
            } else {
                // With no file in use there is nothing to save, so the load starts at once.
                startLoad(filename);
            }
        }
    }
    
    // interface
    
    /**
     * Clients bind to get direct access to this service.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return new LocalBinder<>(this);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }
    
    /**
     * Sets up the cache and registers the broadcast receivers.
     */
    @Override
    public void onCreate() {
        // create or acquire cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // A missing cache, or the shared EMPTY instance, is replaced by a fresh map before the
            // listener is attached.
            cache = new AudioCacheMap();
        }
        // Every status change is turned into a STATUS_CHANGE broadcast and then passed to the
        // single listener set through setListener, if any.
        cache.setListener(new CacheAccessor.Listener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
                broadcastStatus(fromUri, state);
                
                if (_listener != null) {
                    _listener.onStatusChanged(fromUri, state);
                }
            }
        });
        
        // create receivers
        if (downloaderReceiver == null) {
            // register receiver for downloader
            IntentFilter downloaderFilter = new IntentFilter("com.pritetix.mihrajanatecha3if.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.pritetix.mihrajanatecha3if.FileDownloader.broadcast.DOWNLOADING");
    		downloaderFilter.addAction("com.pritetix.mihrajanatecha3if.FileDownloader.broadcast.CANCELLED");
    		downloaderFilter.addAction("com.pritetix.mihrajanatecha3if.FileDownloader.broadcast.ERROR");
    		downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		downloaderReceiver = new FileDownloaderReceiver();
    		if (downloaderReceiver != null) {
    		    registerAppReceiver(downloaderReceiver, downloaderFilter);
    		}
        }
        if (saverReceiver == null) {
            // register receiver for cache saver
            IntentFilter saverFilter = new IntentFilter("com.pritetix.mihrajanatecha3if.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.pritetix.mihrajanatecha3if.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.pritetix.mihrajanatecha3if.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);

                // Saver replies are only matched while this receiver is registered, so any saving
                // state from before registration is dropped.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            // register receiver for cache loader
            IntentFilter loaderFilter = new IntentFilter("com.pritetix.mihrajanatecha3if.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.pritetix.mihrajanatecha3if.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.pritetix.mihrajanatecha3if.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);

                // Same reset for the loader: no load reply could reach this service before the
                // receiver existed.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Registers a receiver for broadcasts sent from within this application.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (TIRAMISU), a receiver registered at runtime takes an export flag, and
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Older versions take
        // no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // stop receiving broadcasts
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // The saving state is reset before the final save so the guard in startSave cannot drop
        // it, even when the same file was already being saved. With the saver receiver gone, the
        // reply to that save is no longer handled here.
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            
            loading = false;
            loadingFileName = "";
        }
        
        // save cache
        startSave(cacheFileName);
        // The save intent was filled while the cache still existed. startSave skips when the cache
        // is null, so it has to run before the cache is released below. After that, every wrapper
        // method returns its default value.
        if (cache != null) {
            cache.setListener(null);
        }
        
        // release cache
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // based on action name
        String action = intent.getAction();
        if (action.equals("com.pritetix.mihrajanatecha3if.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (action.equals("com.pritetix.mihrajanatecha3if.AudioCache.action.SAVE_CACHE")) { 
            // commands to start an immediate save
            String filename = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A save or load without a file name falls back to one fixed default file.
                // SAVE_CACHE and LOAD_CACHE use the same default.
                filename = "com.pritetix.mihrajanatecha3if_cache.dat";
            }
            startSave(filename);
        } else if (action.equals("com.pritetix.mihrajanatecha3if.AudioCache.action.LOAD_CACHE")) { 
            // command to start an immediate load
            String filename = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.pritetix.mihrajanatecha3if_cache.dat";
            }
            startLoad(filename);
        } else if (action.equals("com.pritetix.mihrajanatecha3if.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.pritetix.mihrajanatecha3if.AudioCache.action.DOWNLOAD")) { 
            // command to start downloading media
            String url = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI");
            // The OVERWRITE extra becomes the reload argument of download. It defaults to false,
            // so an already cached file is not fetched again.
            boolean overwrite = intent.getBooleanExtra("com.pritetix.mihrajanatecha3if.extra.OVERWRITE", false);
            boolean playAfterDownload = intent.getBooleanExtra("com.pritetix.mihrajanatecha3if.extra.AUTOPLAY", false); 
            download(url, overwrite, playAfterDownload);
        }
        else if (action.equals("com.pritetix.mihrajanatecha3if.AudioCache.action.DELETE")) { 
        // command to start deleting media
            String url = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI");
            deleteCachedFile(url);
        }
        // The service is not recreated after being killed, so pending work must be requested again
        // by a new command.
        return START_NOT_STICKY;
    }

    // ===============================================================
    // menu methods
    // ===============================================================

    /**
     * Cancels an ongoing download if any.
     */
    public final void cancelDownload(String fromUri) {
        // get fill path from cache
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // get state
            CacheItem.CacheState state = cache.getStatus(fromUri);
    
            // queued downloads are not cancelled
            if (state == CacheItem.CacheState.QUEUED) {
                // A download still QUEUED is left alone. Only one in DOWNLOADING state is sent a
                // cancel request, and any other state does nothing.
                return;
            }

            // only cancel if downloading
            if (state == CacheItem.CacheState.DOWNLOADING) {
                // ask the downloader to cancel the download
                Intent i = new Intent("com.pritetix.mihrajanatecha3if.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                i.putExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI", fromUri);
                startService(i);
            }
        }
    }
    
    public final boolean deleteCachedFile(final String fromUri) {
        // Returns false without changing anything when the uri is empty or the item is not marked
        // downloaded.
        if (cache == null || fromUri == null || fromUri.length() <= 0
                // can't delete it, it's not downloaded
                || !cache.isDownloaded(fromUri)) {
            return false;
        }

        // get path
        final String path = cache.getPath(fromUri);
        if (path == null 
                || path.length() <= 0) {
            // No path is known, so there is nothing to remove. This still counts as success, and
            // the item keeps its downloaded state.
            return true;
        }
        // test if file exists
        if (!new File(path).exists()) {
            // The file is already gone, so only the cache entry is reset, synchronously, and no
            // DELETED broadcast is sent.
            cache.setDownloaded(fromUri, false);
            cache.setStatus(fromUri, CacheItem.CacheState.READY);
            return true;
       }

        // delete file
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            // Runs when the delete task finishes. Success resets the entry and sends DELETED.
            // Failure sends ERROR with the path in the message and leaves the entry marked
            // downloaded.
            @Override
            public void onFinished(boolean deleted) {
                if (deleted) {
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastDelete(fromUri, path);
                } else {
                    String err = getString(R.string.unable_to_delete_file, path);
                    broadcastError(fromUri, err);
                }
            }
        });
        task.execute(path);
        
        // True only means the delete was started. The outcome arrives later as a DELETED or ERROR
        // broadcast.
        return true;
    }

    // broadcasters

                    private void broadcastDelete(String fromUri, String path) {
                        Intent i = new Intent();
                        i.setAction("com.pritetix.mihrajanatecha3if.AudioCache.broadcast.DELETED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI", fromUri);
                        i.putExtra("com.pritetix.mihrajanatecha3if.extra.TO_PATH", path);
                        
                        sendBroadcast(i);
                    }
                    
                    final void broadcastCancelled(String filename) {
                        Intent i = new Intent();
                        i.setAction("com.pritetix.mihrajanatecha3if.AudioCache.broadcast.CANCELLED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.pritetix.mihrajanatecha3if.extra.FILENAME", filename);
                        
                        sendBroadcast(i);
                    }
                    
                    final void broadcastError() {
                        // the file extra is left empty
                        Intent i = new Intent();
                        i.setAction("com.pritetix.mihrajanatecha3if.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.pritetix.mihrajanatecha3if.extra.FILE", "");
                        
                        sendBroadcast(i);
                    }

                    private void broadcastError(String fromUri, String message) {
                        Intent i = new Intent();
                        i.setAction("com.pritetix.mihrajanatecha3if.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.pritetix.mihrajanatecha3if.extra.ERROR_MESSAGE", message);
                        i.putExtra("com.pritetix.mihrajanatecha3if.extra.FILE", fromUri);
                        
                        sendBroadcast(i);
                    }

                    private void broadcastDownloadError(String message) {
                        // the downloader's message is sent in the file extra
                        Intent i = new Intent();
                        i.setAction("com.pritetix.mihrajanatecha3if.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.pritetix.mihrajanatecha3if.extra.FILE", message);
                        
                        sendBroadcast(i);
                    }

                    final void broadcastStatus(String fromUri, CacheItem.CacheState state) {
                        Intent i = new Intent();
                        i.setAction("com.pritetix.mihrajanatecha3if.AudioCache.broadcast.STATUS_CHANGE");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers get the enum constant's name as a string, so renaming a
                        // CacheState constant changes what they read. state must not be null.
                        i.putExtra("com.pritetix.mihrajanatecha3if.extra.STATUS", state.name());
                        i.putExtra("com.pritetix.mihrajanatecha3if.extra.FILE", fromUri);
                        
                        sendBroadcast(i);
                    }

                    private void broadcastSaved(String filename) {
                        Intent i = new Intent();
                        i.setAction("com.pritetix.mihrajanatecha3if.AudioCache.broadcast.SAVED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.pritetix.mihrajanatecha3if.extra.FILENAME", filename);
                        
                        sendBroadcast(i);
                    }

                    private void broadcastLoaded(String filename) {
                        Intent i = new Intent();
                        i.setAction("com.pritetix.mihrajanatecha3if.AudioCache.broadcast.LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.pritetix.mihrajanatecha3if.extra.FILENAME", filename);
                        
                        sendBroadcast(i);
                    }

                    private void broadcastDownloading(String fromUri, String path) {
                        Intent i = new Intent();
                        i.setAction("com.pritetix.mihrajanatecha3if.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI", fromUri);
                        i.putExtra("com.pritetix.mihrajanatecha3if.extra.TO_PATH", path);
                        
                        sendBroadcast(i);
                    }

                    private void broadcastDownloaded(String fromUri, String path, boolean playAfterDownload) {
                        Intent i = new Intent();
                        i.setAction("com.pritetix.mihrajanatecha3if.AudioCache.broadcast.DOWNLOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI", fromUri);
                        i.putExtra("com.pritetix.mihrajanatecha3if.extra.TO_PATH", path);
                        i.putExtra("com.pritetix.mihrajanatecha3if.extra.AUTOPLAY", playAfterDownload);
                        
                        sendBroadcast(i);
                    }

    // ===============================================================
    // CacheAccessor wrapper methods
    // ===============================================================

    @Override
    public final boolean contains(String fromUri) {
        // After onDestroy the cache is null. Every wrapper then returns a neutral default (false,
        // NONE, empty string or empty item), and setters do nothing.
        if (cache != null) {
            return cache.contains(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        if (cache != null) {
            return cache.isDownloaded(fromUri);
        } else {
            return false;
        }
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        if (cache != null) {
            return cache.getStatus(fromUri);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    @Override
    public final String getPath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        } else {
            return "";
        }
    }
    
    @Override
    public final String getUriForPath(String path) {
        if (cache != null) {
            return cache.getUriForPath(path);
        } else {
            return "";
        }
    }
    
    @Override
    public final String createPath(String fromUri) {
        if (cache != null) {
            return cache.createPath(fromUri);
        } else {
            return "";
        }
    }
    
    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        } else {
            return "";
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final void setPath(String fromUrl, String path) {
        if (cache != null) {
            cache.setPath(fromUrl, path);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public final void setDownloadSize(String fromUri, int downloadSize) {
        if (cache != null) {
            cache.setDownloadSize(fromUri, downloadSize);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setDownloadSizeAndStatus(String fromUri,
            int downloadSize, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setDownloadSizeAndStatus(fromUri, downloadSize, status);
        }
    }

    // For event observation
    
    /** Pins or unpins a cached entry; an unknown uri is left alone. */
    public final void setPinned(String fromUri, boolean pinned) {
        if (cache != null && cache.contains(fromUri)) {
            cache.getItem(fromUri).pinned = pinned;
        }
    }

    /** Sets where playback of a cached entry resumes; an unknown uri is left alone. */
    public final void setPosition(String fromUri, int position) {
        if (cache != null && cache.contains(fromUri)) {
            cache.getItem(fromUri).position = position;
        }
    }

    private CacheAccessor.Listener _listener;
    
    @Override
    public final void setListener(CacheAccessor.Listener listener) {
        // Only one listener is kept. A new one replaces the old, and null stops forwarding.
        _listener = listener;
    }

    // ===============================================================
    // Read + Write cache
    // ===============================================================

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Replies from AudioCacheSaver are matched against savingFileName. Whatever the outcome, a
         * switch waiting on this save is carried out afterwards.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritetix.mihrajanatecha3if.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // get filename
                String filename = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.FILENAME");
                
                // check saving filename
                if (filename == null || !filename.equals(savingFileName)) {
                    // not the save we started
                    return;
                }

                // fire saved broadcast
                broadcastSaved(filename);
                
                // update state
                saving = false;
                // Clearing savingFileName lets a later save of the same file go ahead.
                savingFileName = "";

                // load the cache that was requested in the meantime
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // startLoad clears pendingFileName itself when it accepts the name. The reset
                    // after it covers the case where the load is refused because that file is
                    // already loading.
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.pritetix.mihrajanatecha3if.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // get filename
                String fileName = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.FILENAME");

                // check saving filename
                if (fileName == null || !fileName.equals(savingFileName)) {
                    // not the save we started
                    return;
                }

                // forward broadcast
                broadcastCancelled(fileName);
                
                // update state
                saving = false;
                savingFileName = "";

                // load the cache that was requested in the meantime
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // As after SAVED, a cancelled save still lets the queued switch go ahead.
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.pritetix.mihrajanatecha3if.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // get filename
                String fileName = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.FILENAME");

                // check saving filename
                if (fileName == null || !fileName.equals(savingFileName)) {
                    // not the save we started
                    return;
                }

                // forward broadcast
                broadcastError();

                // update state
                saving = false;
                savingFileName = "";

                // load the cache that was requested in the meantime
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // An error during the save does not block the switch either; the pending file
                    // is loaded anyway.
                    startLoad(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    // ===============================================================
    // Read + Write cache
    // ===============================================================

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Replies from AudioCacheLoader are matched against loadingFileName. Only LOADED changes
         * the cache and cacheFileName.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritetix.mihrajanatecha3if.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // get filename
                String fileName = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.FILENAME");

                // check loading filename
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    // not the load we started
                    return;
                }

                // replace filename and cache
                cacheFileName = fileName;
                // The loaded cache arrives as a parcel in the broadcast and replaces the current
                // object. The listener attached in onCreate therefore no longer applies and is
                // attached again below.
                cache = (AudioCacheMap) intent.getParcelableExtra("com.pritetix.mihrajanatecha3if.extra.AUDIO_CACHE");
                    
                // check if this is the cache anyone wanted
                if (fileName.equals(pendingFileName)) {
                    // Loading the file a switch asked for satisfies that request.
                    pendingFileName = "";
                }
                    
                // attach new listener
                cache.setListener(new CacheAccessor.Listener() {
                        
                    @Override
                    public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
                        broadcastStatus(fromUri, state);
                            
                        if (_listener != null) {
                            _listener.onStatusChanged(fromUri, state);
                        }
                    }
                });

                // fire loaded broadcast
                broadcastLoaded(fileName);
                
                // update state
                loading = false;
                // Clearing loadingFileName lets the same file be loaded again later.
                loadingFileName = "";
            } else if ("com.pritetix.mihrajanatecha3if.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // get filename
                String fileName = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.FILENAME");

                // check filename
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    // not the load we started
                    return;
                }
                
                // A cancelled load keeps the current cache and cacheFileName unchanged.
                broadcastCancelled(fileName);
                
                // update state
                loading = false;
                loadingFileName = "";
            } else if ("com.pritetix.mihrajanatecha3if.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // get filename
                String fileName = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.FILENAME");

                // check filename
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    // not the load we started
                    return;
                }
                
                // A failed load also keeps the current cache. The error broadcast carries an empty
                // FILE extra.
                broadcastError();

                // update state
                loading = false;
                loadingFileName = "";
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    // ===============================================================
    // Read + Write cache + file downloader
    // ===============================================================
    
    private FileDownloaderReceiver downloaderReceiver;
    
    /**
     * Follows FileDownloader broadcasts for URLs held in the cache, updates their state and sends
     * them on as AudioCache broadcasts.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pritetix.mihrajanatecha3if.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Rebroadcast if we have the download in our cache.
                // This keeps track of downloading item's status.
                String url = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI");
                // cache is used without a null check. Receivers are registered in onCreate after a
                // cache exists, and unregistered in onDestroy before it is released. Broadcasts
                // for URLs not held in the cache are ignored.
                if (url != null && url.length() > 0) {
                    if (cache.contains(url)) {
                        String path = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.TO_PATH");

                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);

                        broadcastDownloading(url, path);
                    }
                }
            }
            if ("com.pritetix.mihrajanatecha3if.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (cache.contains(url)) {
                        String path = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.TO_PATH");

                        // mark as downloaded
                        cache.setDownloaded(url, true);
                        // The path in the outgoing broadcast comes from the downloader's
                        // broadcast, not from the cache.
                        cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                        boolean playAfterDownload = intent.getBooleanExtra("com.pritetix.mihrajanatecha3if.extra.AUTOPLAY", false); 

                        broadcastDownloaded(url, path, playAfterDownload);
                    }
                }
            } else if ("com.pritetix.mihrajanatecha3if.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // check if we are holding the download url
                String url = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (cache.contains(url)) {
                        // change download status, no broadcast is sent
                        cache.setStatus(url, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.pritetix.mihrajanatecha3if.FileDownloader.broadcast.ERROR".equals(action)) {
                // check if we are holding the download url
                String url = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // Errors for URLs not in the cache are ignored.
                    if (cache.contains(url)) {
                        // get error message, if available
                        String err = intent.getStringExtra("com.pritetix.mihrajanatecha3if.extra.ERROR_MESSAGE");

                        // change download status
                        cache.setStatus(url, CacheItem.CacheState.ERROR);

                        // When the downloader sends a message, it is forwarded with the url in the
                        // FILE extra. Otherwise the generic error goes out with an empty FILE extra.
                        if (err != null && err.length() > 0) {
                            // forward the downloader's message
                            broadcastError(url, err);
                        } else {
                            // no error message available at this level
                            // send default message
                            broadcastError();
                        }
                    }
                }
            }

        }
    }
    
    // ===============================================================
    // download logic
    // ===============================================================

    /**
     * Starts downloading the file into the cache, unless it is already
     * cached and reload is false. Returns false if nothing was started.
     */
    public final boolean download(
            String url, boolean reload,
            boolean playAfterDownload
    ) {

        // check params and state
        if (cache == null
                || url == null
                || url.length() <= 0) {
            // False means nothing was started and no state changed.
            return false;
        }
        
        // check cache and file existence
        if (!reload
                && cache.isDownloaded(url)) {
            String path = cache.getPath(url);

            // A downloaded item whose file has gone missing falls through and is downloaded again.
            if (new File(path).exists()) {
                // file already there, mark it ready
                cache.setStatus(url, CacheItem.CacheState.READY);

                // we do a broadcast, since this is not an error
                Intent i = new Intent();
                i.setAction("com.pritetix.mihrajanatecha3if.AudioCache.broadcast.ALREADY_IN_CACHE");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI", url);
                i.putExtra("com.pritetix.mihrajanatecha3if.extra.TO_PATH", path);
                i.putExtra("com.pritetix.mihrajanatecha3if.extra.AUTOPLAY", playAfterDownload);
                sendBroadcast(i);

                // True here means the file was already present. Callers see the same result as for
                // a started download and tell the two apart by the ALREADY_IN_CACHE broadcast.
                return true;
            }
        }

        // not available, can't download
        if (!NetworkState.isAvailable()) {
            // The network check comes after the cache check, so a cached file is still served
            // offline. Without a network, nothing is queued.
            return false;
        }

        // set queued
        cache.setStatus(url, CacheItem.CacheState.QUEUED);

        // create cache repository directory
        new File(cache.getCacheDirectory()).mkdirs();
        
        // get target path from cache and update with new filename
        String path = cache.createPath(url);
        // Each download gets a fresh path from createPath. It is stored here before the intent
        // reads it back as TO_PATH.
        cache.setPath(url, path);

        // create and fire intent to download
        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra("com.pritetix.mihrajanatecha3if.extra.FROM_URI", url);
        i.putExtra("com.pritetix.mihrajanatecha3if.extra.TO_PATH", cache.getPath(url));
        // The downloader is asked for audio and told to refuse a text/html response, so an HTML
        // page is not stored in the cache as the audio file.
        i.putExtra("com.pritetix.mihrajanatecha3if.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.pritetix.mihrajanatecha3if.extra.AUTOPLAY", playAfterDownload);
        i.putExtra("com.pritetix.mihrajanatecha3if.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        i.putStringArrayListExtra("com.pritetix.mihrajanatecha3if.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(i);

        return true;
    }


}
