package com.pritetix.mihrajanatecha3if;

/** What the download cache knows of one uri. */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    /** Kept in the cache; cleared when the cached file is not usable. */
    public boolean pinned;
    public boolean downloaded;
    /** Path of the cached file, or null. */
    public String path;
    public int downloadSize;
    /** Where playback of the file resumes, in ms. */
    public int position;

    /** A neutral item for a uri the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
