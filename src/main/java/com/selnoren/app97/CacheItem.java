package com.selnoren.app97;

/** One cache entry: the state of a source URI's cached file and of its playback. */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, STOPPED, STREAMING, PLAYING, PAUSED
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    String path = "";
    int progress;

    /** An item for a URI the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
