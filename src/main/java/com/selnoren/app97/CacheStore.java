package com.selnoren.app97;

/** The audio cache: one CacheItem per source URI, with its file path, progress and status. */
public interface CacheStore {

    /** Told of every status set on an item. */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    CacheItem getItem(String fromUri);

    /** The folder the cached files go to. */
    String getCacheFolder();

    void setListener(StatusListener listener);

    void setProgress(String fromUri, int percent);

    void setProgressAndStatus(String fromUri, int percent, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setPath(String fromUri, String toPath);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean contains(String fromUri);

    /** Whether the item is marked downloaded. */
    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getPath(String fromUri);

    /** The file a download is written to before it becomes the item's path. */
    String getTempPath(String fromUri);

    /** The path in the cache folder for the URI's file. */
    String computePath(String fromUri);
}
