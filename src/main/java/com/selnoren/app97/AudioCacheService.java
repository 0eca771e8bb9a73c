/*
 * Keeps an audio cache map inside a bound Android service and hands the slow work to other
 * services by intent. AudioCacheLoader reads a cache file, AudioCacheSaver writes one, and
 * FileDownloader fetches audio. Each reports back by broadcast to one of three inner receivers
 * registered in onCreate. Those receivers update the shared map, the loading and saving state, and
 * the file names, then rebroadcast an AudioCache event for the UI. Switching cache files is
 * ordered: requestCacheFile saves the loaded file first and parks the new name in pendingFileName,
 * and the saver receiver loads that name once the save ends, whatever the outcome.
 */
package com.selnoren.app97;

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
 * A bound client gets this service through ServiceBinder and uses it as its CacheStore, so its
 * calls reach whichever map is current, even after a successful load has replaced the object.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Set when a load request is sent and cleared when the loader reports LOADED, CANCELLED or
     * ERROR for loadingFileName; the receivers match on the file name, not on this flag.
     */
    private boolean                     loading;
    private boolean                     saving;
    /**
     * Name of the file being loaded; startLoading ignores a second request for the same name, and
     * the loader receiver ignores results for any other name.
     */
    private String                      loadingFileName;
    /**
     * Name of the file being saved; startSaving ignores a second request for it, and the saver
     * receiver acts only on results that carry this name.
     */
    private String                      savingFileName;

    /**
     * Set only when a load succeeds, so it stays empty until then; while it is empty, the save in
     * onDestroy is skipped and requestCacheFile loads at once instead of saving first.
     */
    private String                      loadedFileName = "";
    /**
     * It is cleared when its load starts or succeeds, so a later save does not load it again.
     */
    private String                      pendingFileName = "";           // to be loaded after cache saved

    private AudioCacheLoaderReceiver    loaderReceiver;
    private AudioCacheSaverReceiver     saverReceiver;
    private FileDownloaderReceiver      downloaderReceiver;

    /**
     * Replaced wholesale by the object parcelled back from the loader, so the status listener has
     * to be attached again after each replacement.
     */
    private CacheStore                  cache = new AudioCacheMap();
    /**
     * Single client listener; both listener wrappers read this field at call time, so it keeps
     * working after cache is replaced.
     */
    private CacheStore.StatusListener   listener;
    private final Handler               handler = new Handler();

    // binder to this service
    @Override
    public IBinder onBind(Intent intent) {
        // Hands clients the service rather than the underlying map, so their calls follow cache
        // when it is swapped.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onCreate() {

        // Makes sure a real map exists before the listener is attached, replacing a null or EMPTY
        // one.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Each status change is broadcast to the UI and then passed to the bound listener; the
        // loader receiver attaches the same kind of wrapper to every newly loaded map.
        cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(final String fromUri, final CacheItem.CacheState status) {
                // notify UI
                broadcastStatus(fromUri, status);
                // call listener
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // create receivers
        if (downloaderReceiver == null) {
            // Covers all four FileDownloader outcomes; these action strings must match what the
            // downloader sends, or items would keep whatever status was last set here.
            IntentFilter downloaderFilter = new IntentFilter("com.selnoren.app97.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.selnoren.app97.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.selnoren.app97.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.selnoren.app97.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        // Saving state starts cleared together with registration, mirroring the reset in onDestroy
        // when the receiver is removed.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.selnoren.app97.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.selnoren.app97.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.selnoren.app97.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                saving = false;
                savingFileName = "";
            }
        }
        // Same pattern for the loader: three outcome actions, with the loading state cleared when
        // the receiver is registered.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.selnoren.app97.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.selnoren.app97.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.selnoren.app97.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED, available from TIRAMISU, registers the receiver so it is not exported
     * to other apps; older versions use the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Dispatches on the action string; START and SET_ITEM only bring the service up.
     * START_NOT_STICKY tells the system not to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.selnoren.app97.AudioCache.action.START")) {
            // do nothing
        }
        else if (action.equals("com.selnoren.app97.AudioCache.action.LOAD_CACHE")) {
            // A missing or empty FILENAME extra falls back to the default cache file name;
            // SAVE_CACHE below uses the same default.
            String filename = intent.getStringExtra("com.selnoren.app97.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.selnoren.app97_cache.dat";
            startLoading(filename);
        }
        else if (action.equals("com.selnoren.app97.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.selnoren.app97.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.selnoren.app97_cache.dat";
            startSaving(filename);
        }
        else if (action.equals("com.selnoren.app97.AudioCache.action.SET_ITEM")) {
            // do nothing
        }
        else if (action.equals("com.selnoren.app97.AudioCache.action.DOWNLOAD")) {
            // Both flags default to false, so an intent carrying only FROM_URI reuses an existing
            // cached copy and does not request autoplay.
            final String fromUri = intent.getStringExtra("com.selnoren.app97.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.selnoren.app97.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.selnoren.app97.extra.AUTOPLAY", false);
            startDownload(fromUri, overwrite, autoplay);
        }
        else if (action.equals("com.selnoren.app97.AudioCache.action.DELETE")) {
            // A null or empty URI makes deleteItem return false without doing anything.
            final String fromUri = intent.getStringExtra("com.selnoren.app97.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    // FileDownloader handlers
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Each outcome is applied only to a non-empty URI that is already in the current map;
         * broadcasts for other URIs are dropped, for example after a different cache file was
         * loaded.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.selnoren.app97.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.selnoren.app97.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.selnoren.app97.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // broadcast
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }
            // The downloaded flag is set before the status, and the autoplay flag is taken from
            // the downloader's broadcast and echoed in the DOWNLOADED broadcast along with toPath.
            if ("com.selnoren.app97.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.selnoren.app97.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("com.selnoren.app97.extra.TO_PATH");
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // broadcast
                    final boolean autoplay = intent.getBooleanExtra("com.selnoren.app97.extra.AUTOPLAY", false);
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            }
            else if ("com.selnoren.app97.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.selnoren.app97.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            }
            else if ("com.selnoren.app97.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.selnoren.app97.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // A non-empty message is sent with the URI; otherwise the generic error
                    // broadcast goes out with an empty FILE extra.
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // broadcast
                    final String error_msg = intent.getStringExtra("com.selnoren.app97.extra.ERROR_MESSAGE");
                    if (error_msg != null && error_msg.length() > 0) {
                        AudioCacheService.this.broadcastError(fromUri, error_msg);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }

    // AudioCacheLoader handlers
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results are matched against loadingFileName, so a late result for a superseded
            // request is ignored; for example, if b.dat is requested while a.dat is loading, a
            // later LOADED for a.dat changes nothing.
            final String action = intent.getAction();
            if ("com.selnoren.app97.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.selnoren.app97.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // The whole map is replaced by the loader's parcelled copy, so earlier
                    // in-memory statuses are gone; the listener wrapper is attached to the new
                    // object below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.selnoren.app97.extra.AUDIO_CACHE");
                    // Once the pending file has itself been loaded, nothing is left to load after
                    // the next save.
                    if (filename.equals(pendingFileName))
                        pendingFileName = "";
                    // cache status listener redirect to AudioCacheService handler
                    cache.setListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(final String fromUri, final CacheItem.CacheState status) {
                            // notify UI
                            broadcastStatus(fromUri, status);
                            // call listener
                            if (listener != null) {
                                listener.onStatusChanged(fromUri, status);
                            }
                        }
                    });
                    // broadcast
                    AudioCacheService.this.broadcastLoaded(filename);
                    // Clearing loadingFileName lets the same file be loaded again later; while it
                    // is set, startLoading ignores repeat requests for it.
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.selnoren.app97.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selnoren.app97.extra.FILENAME");
                // Cancel and error leave loadedFileName and the current map unchanged, so the
                // previous cache stays in use.
                if (filename != null && filename.equals(loadingFileName)) {
                    // broadcast
                    AudioCacheService.this.broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.selnoren.app97.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selnoren.app97.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // broadcast
                    AudioCacheService.this.broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    // AudioCacheSaver handlers
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any end of the save for savingFileName, whether saved, cancelled or failed, releases
            // the saving state and then starts the pending load, so a file switch goes ahead even
            // when the save did not succeed.
            final String action = intent.getAction();
            if ("com.selnoren.app97.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.selnoren.app97.extra.FILENAME");
                // broadcast
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastSaved(filename);
                    saving = false;
                    savingFileName = "";
                    // start pending file load
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // startLoading already clears pendingFileName when it matches; this
                        // assignment also covers the case where the request was ignored because
                        // that name was already loading.
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.selnoren.app97.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selnoren.app97.extra.FILENAME");
                // Same release and pending-load sequence as for SAVED, but announced as CANCELLED
                // with the file name.
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    // start pending file load
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.selnoren.app97.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selnoren.app97.extra.FILENAME");
                // Same sequence again, announced with the generic error broadcast.
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    saving = false;
                    savingFileName = "";
                    // start pending file load
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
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

        // Nothing is saved if no file was ever loaded, because startSaving returns early on an
        // empty name.
        startSaving(loadedFileName);

        // dispose cache object
        if (cache != null) {
            cache.setListener(null);
        }
        // From here on, every CacheStore method of the service returns its fallback value instead
        // of touching a map.
        cache = null;
    }

    /**
     * Sends the whole map to AudioCacheSaver as a parcelable extra. A request for the name already
     * being saved is ignored; a different name replaces savingFileName, so only the newer save's
     * result will be matched.
     */
    private void startSaving(final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache != null && !filename.equals(savingFileName)) {
            final Intent requestIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            requestIntent.putExtra("com.selnoren.app97.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            requestIntent.putExtra("com.selnoren.app97.extra.FILENAME", filename);
            // start save thread
            saving = true;
            savingFileName = filename;
            startService(requestIntent);
        }
    }

    /**
     * Sends only the file name to AudioCacheLoader; the map arrives later in the LOADED broadcast.
     * A repeat request for the name already loading is ignored, and starting the pending file here
     * clears pendingFileName.
     */
    final void startLoading(final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache != null && !filename.equals(loadingFileName)) {
            final Intent requestIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            requestIntent.putExtra("com.selnoren.app97.extra.FILENAME", filename);
            // start load thread
            loading = true;
            loadingFileName = filename;
            startService(requestIntent);
            if (filename.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    // AudioCacheService::CacheStore implementation
    @Override
    public final CacheItem getItem(final String fromUri) {
        // Every CacheStore method below delegates to the current map and falls back to an empty
        // item, an empty string, false or NONE once onDestroy has cleared it.
        return (cache != null ? cache.getItem(fromUri) : CacheItem.empty());
    }

    @Override
    public final String getCacheFolder() {
        return (cache != null ? cache.getCacheFolder() : "");
    }

    @Override
    public final void setListener(StatusListener l) {
        // The listener is kept on the service rather than passed to the map, so it survives cache
        // replacement; null stops forwarding, but status broadcasts still go out.
        listener = l;
    }

    @Override
    public final void setProgress(String fromUri, int percent) {
        if (cache != null) {
            cache.setProgress(fromUri, percent);
        }
    }

    @Override
    public final void setProgressAndStatus(String fromUri, int percent, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, percent, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String toPath) {
        if (cache != null) {
            cache.setPath(fromUri, toPath);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public final boolean contains(String fromUri) {
        return (cache != null ? cache.contains(fromUri) : false);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (cache != null ? cache.isCached(fromUri) : false);
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        return (cache != null ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE);
    }

    @Override
    public final String getPath(String fromUri) {
        return (cache != null ? cache.getPath(fromUri) : "");
    }

    @Override
    public final String getTempPath(String fromUri) {
        return (cache != null ? cache.getTempPath(fromUri) : "");
    }

    @Override
    public final String computePath(String fromUri) {
        return (cache != null ? cache.computePath(fromUri) : "");
    }

    /**
     * Returns true when the file is served from disk or a download was requested. Returns false
     * for empty input, a cleared cache, or caching disabled in CachePreferences. An item recorded
     * as cached but missing on disk falls through to a fresh download.
     */
    public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay) {

        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;

        // For example, an item recorded as cached at a path whose file still exists gets READY and
        // an ALREADY_IN_CACHE broadcast, and no download starts.
        if (!overwrite && cache.isCached(fromUri)) {
            // check if really cached on sdcard
            final String toPath = cache.getPath(fromUri);
            File file = new File(toPath);
            if (file.exists()) {
                // cache status
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                // broadcast
                broadcastAlreadyInCache(fromUri, toPath, autoplay);
                return true;
            }
        }

        // This preference check comes after the on-disk check, so existing files are still served
        // when caching is off.
        if (!CachePreferences.isCacheEnabled())
            return false;

        // cache status
        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // start download
        new File(cache.getCacheFolder()).mkdirs();
        // The folder is created before the path is computed and stored; the stored path is what
        // getPath, deleteItem and the download intent below read back.
        final String toPath = cache.computePath(fromUri);
        cache.setPath(fromUri, toPath);
        final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        downloadIntent.putExtra("com.selnoren.app97.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.selnoren.app97.extra.TO_PATH", cache.getPath(fromUri));
        // Asks for audio content and passes text/html in UNACCEPTABLE_MIME_TYPES for
        // FileDownloader to check.
        downloadIntent.putExtra("com.selnoren.app97.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.selnoren.app97.extra.AUTOPLAY", autoplay);
        downloadIntent.putExtra("com.selnoren.app97.extra.OVERWRITE", false);
        final ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.selnoren.app97.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        startService(downloadIntent);
        return true;
    }

    /**
     * Switches to another cache file. With nothing loaded, the file loads at once. If a different
     * file is loaded, that file is saved first and the new name waits in pendingFileName until the
     * saver reports back. Asking for the loaded file again only drops any pending switch. Example:
     * with a.dat loaded, asking for b.dat saves a.dat, then loads b.dat.
     */
    public final void requestCacheFile(final String filename) {
        if (filename.length() <= 0)
            return;
        if (loadedFileName == null || loadedFileName.length() == 0) {
            startLoading(filename);
        }
        else if (!filename.equals(loadedFileName)) {
            pendingFileName = filename;
            startSaving(loadedFileName);
        }
        else {
            pendingFileName = "";
        }
    }

    // cancel download
    public final void cancelDownload(final String fromUri) {
        // Only an item in DOWNLOADING state is cancelled, by sending CANCEL to FileDownloader; the
        // CANCELLED broadcast that comes back, not this method, updates the item's status.
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return;
        CacheItem.CacheState status = cache.getStatus(fromUri);
        if (status == CacheItem.CacheState.QUEUED) {
            // queued downloads are not cancelled
        }
        else if (status == CacheItem.CacheState.DOWNLOADING) {      // in progress
            // send cancel action to FileDownloader
            final Intent downloadIntent = new Intent("com.selnoren.app97.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            downloadIntent.putExtra("com.selnoren.app97.extra.FROM_URI", fromUri);
            startService(downloadIntent);
        }
    }

    // delete cached item if it already downloaded and exists on sdcard
    public final boolean deleteItem(final String fromUri) {
        // Returns false for empty input, a cleared cache, caching disabled, or an item that is not
        // cached. Otherwise it returns true, even when the background delete later fails, since
        // that failure is reported only by an ERROR broadcast.
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;

        if (!CachePreferences.isCacheEnabled())
            return false;

        // check if cached and really downloaded
        if (!cache.isCached(fromUri))
            return false;

        final String toPath = cache.getPath(fromUri);
        // A cached item with no stored path counts as already deleted.
        if (toPath == null || toPath.length() <= 0)
            return true;

        // delete the file in background if it exists
        File file = new File(toPath);
        if (file.exists()) {
            // DeleteFileTask deletes the file and reports through onDeleted; the map is marked not
            // downloaded only after the delete is confirmed.
            new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                @Override
                public final void onDeleted(boolean deleted) {
                    if (deleted) {
                        // cache status
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        // broadcast
                        broadcastDeleted(fromUri, toPath);
                    }
                    else {
                        // The message is the unable_to_delete_file resource string formatted with
                        // the path.
                        broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
                    }
                }
            })
            .execute(toPath);
        }
        else {
            // cache status
            cache.setDownloaded(fromUri, false);
            // A file already missing from disk is just marked not downloaded and READY, with no
            // DELETED broadcast.
            cache.setStatus(fromUri, CacheItem.CacheState.READY);
        }

        return true;
    }

    /**
     * Sends the status as its enum name under STATUS and the URI under FILE, unlike the download
     * broadcasts, which use FROM_URI; receivers must read the matching keys.
     */
    final void broadcastStatus(final String fromUri, final CacheItem.CacheState status) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.selnoren.app97.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.selnoren.app97.extra.STATUS", status.name());
        statusIntent.putExtra("com.selnoren.app97.extra.FILE", fromUri);
        sendBroadcast(statusIntent);
    }

    final void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.selnoren.app97.AudioCache.broadcast.DOWNLOADING");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.selnoren.app97.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.selnoren.app97.extra.TO_PATH", toPath);
        sendBroadcast(statusIntent);
    }

    /**
     * Carries the same three extras as the DOWNLOADED broadcast, so the UI can handle an existing
     * file and a fresh download the same way.
     */
    final void broadcastAlreadyInCache(final String fromUri, final String toPath, final boolean autoplay) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.selnoren.app97.AudioCache.broadcast.ALREADY_IN_CACHE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.selnoren.app97.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.selnoren.app97.extra.TO_PATH", toPath);
        statusIntent.putExtra("com.selnoren.app97.extra.AUTOPLAY", autoplay);
        sendBroadcast(statusIntent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.selnoren.app97.AudioCache.broadcast.DOWNLOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.selnoren.app97.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.selnoren.app97.extra.TO_PATH", toPath);
        statusIntent.putExtra("com.selnoren.app97.extra.AUTOPLAY", autoplay);
        sendBroadcast(statusIntent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.selnoren.app97.AudioCache.broadcast.DELETED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.selnoren.app97.extra.FROM_URI", fromUri);
        statusIntent.putExtra("com.selnoren.app97.extra.TO_PATH", toPath);
        sendBroadcast(statusIntent);
    }

    /**
     * LOADED, SAVED and CANCELLED carry only the cache file name; CANCELLED is shared by the
     * loader and the saver, so the action alone does not say which operation ended.
     */
    final void broadcastLoaded(final String filename) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.selnoren.app97.AudioCache.broadcast.LOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.selnoren.app97.extra.FILENAME", filename);
        sendBroadcast(statusIntent);
    }

    final void broadcastSaved(final String filename) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.selnoren.app97.AudioCache.broadcast.SAVED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.selnoren.app97.extra.FILENAME", filename);
        sendBroadcast(statusIntent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction("com.selnoren.app97.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.selnoren.app97.extra.FILENAME", filename);
        sendBroadcast(statusIntent);
    }

    /**
     * All three ERROR variants share one action; this one sends an empty FILE and no message and
     * is used for loader, saver and message-less download failures.
     */
    final void broadcastError() {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.selnoren.app97.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.selnoren.app97.extra.FILE", "");
        sendBroadcast(errorIntent);
    }

    /**
     * Sends the given name under FILE without an ERROR_MESSAGE extra.
     */
    final void broadcastError(final String filename) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.selnoren.app97.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.selnoren.app97.extra.FILE", filename);
        sendBroadcast(errorIntent);
    }

    /**
     * Adds the message for display and puts fromUri under FILE, the same key the other error forms
     * use.
     */
    final void broadcastError(final String fromUri, final String message) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.selnoren.app97.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.selnoren.app97.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.selnoren.app97.extra.FILE", fromUri);
        sendBroadcast(errorIntent);
    }

}
