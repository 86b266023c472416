package com.pritetix.mihrajanatecha3if;

/** Reads and writes the download cache, keyed by the uri a file was downloaded from. */
public interface CacheAccessor {

    /** Told of every change of an entry's status. */
    interface Listener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }

    boolean contains(String fromUri);

    boolean isDownloaded(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getPath(String fromUri);

    String getUriForPath(String path);

    String createPath(String fromUri);

    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    void setPath(String fromUrl, String path);

    void setDownloaded(String fromUri, boolean downloaded);

    void setDownloadSize(String fromUri, int downloadSize);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setDownloadSizeAndStatus(String fromUri, int downloadSize, CacheItem.CacheState status);

    void setListener(Listener listener);
}
