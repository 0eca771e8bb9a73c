package com.selnoren.app97;

/** The cache settings. No screen of the app changes them, so each keeps its value here. */
public final class CachePreferences {

    /** Whether new downloads may start and cached files may be deleted. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Whether an item keeps its downloaded mark while its file still exists. */
    public static boolean keepDownloads() {
        return true;
    }

    /** Whether queued items start downloading when a screen syncs its list with the cache. */
    public static boolean autoDownload() {
        return true;
    }
}
