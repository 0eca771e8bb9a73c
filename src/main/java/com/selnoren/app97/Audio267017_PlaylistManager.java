/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, reporting each outcome through broadcasts and a status name kept in private shared
 * preferences. The static currentPlaylist links the actions: LOAD fills it from a file, EXPAND
 * reads it and replaces it with a playlist built from four string-array resources, and SAVE writes
 * it to a file. The static status helpers let other components check progress by reading the
 * stored status, without binding to the service. CANCEL intents are intercepted in onStartCommand
 * on the main thread, which sets a flag and cancels the in-flight file task or builder while the
 * worker is busy.
 */
package com.selnoren.app97;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio267017_PlaylistManager extends IntentService
{

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; only successful LOAD and EXPAND requests replace
     * it here.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Hold the in-flight builder and file task so onStartCommand and onDestroy can reach them from
     * another thread and cancel them.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast read
     * it for their STATUS extra.
     */
    private volatile PlaylistStatus status;

    public Audio267017_PlaylistManager()
    {
        super("Audio267017_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loads and is fresh; otherwise it returns null with the
     * status set to NOT_FOUND, STALE or ERROR_LOADING. A load that was cancelled without failing
     * returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // The clock is read before loading, so the age excludes load time. With the
                // default max age of 86,400,000 ms, a file stamped 90,000,000 ms earlier gives an
                // age of 90,000,000, which exceeds the limit and is STALE; a max age of zero or
                // less skips the check.
                long age = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    age -= playlistFile.timestamp;
                    // With a positive max age, files that are too old or dated in the future are stale
                    if (maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Yields UNKNOWN when nothing has been stored yet; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
    {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.selnoren.app97.Audio267017.PlaylistManager", MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast carrying the filename, which may be null. Only a successful save sends
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
                return;
            try
            {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.selnoren.app97.Audio267017.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here skips the shared error tail below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the stored status is already persisted when the broadcast
     * that follows each call goes out, and receivers that call getStoredStatus see the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.selnoren.app97.Audio267017.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status as the reason, so setStatus must be called first. Extras for null
     * arguments are left out.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.selnoren.app97.Audio267017.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.selnoren.app97.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.selnoren.app97.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; a pending or running load is marked cancelled by
        // setting its state directly.
        if (status != PlaylistStatus.SAVING && playlistFile != null)
        {
            if (playlistFile.isPending() || playlistFile.isRunning())
            {
                playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Set only by EXPAND, and checked after a successful expansion.
        boolean saveAfterExpanding = false;
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.selnoren.app97.Audio267017.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME");
                // The default max age is one day.
                long maxAge = intent.getLongExtra("com.selnoren.app97.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading returns because a CANCEL can arrive mid-load; any one
                    // of the three cancel signals turns the outcome into CANCELLED_LOADING,
                    // whatever the load produced.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.selnoren.app97.Audio267017.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // The playlist is stored before the broadcast so receivers that
                                // call getCurrentPlaylist get the new one; on any failure the
                                // previous playlist is kept.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.selnoren.app97.Audio267017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            // The status is the one loadPlaylist set, such as NOT_FOUND, STALE or
                            // ERROR_LOADING, so receivers can tell why nothing loaded.
                            broadcast.putExtra("com.selnoren.app97.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else
                {
                    // Reached when the FILENAME extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.selnoren.app97.Audio267017.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
                // source partway through the expansion.
                Playlist source = currentPlaylist;
                if (source != null)
                {
                    // Captured up front so cancel and error broadcasts can still name the playlist
                    // when the expansion yields nothing.
                    String playlistId = source.id;
                    // Each resource id defaults to 0 when its extra is absent, which ends in
                    // ERROR_EXPANDING. The four arrays go to addTracks in this order.
                    int filesResId = intent.getIntExtra("com.selnoren.app97.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.selnoren.app97.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.selnoren.app97.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.selnoren.app97.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME");
                    // Saving is requested only when SAVE_AFTER_EXPANDING is true; a null filename
                    // gets past this test and is rejected later by savePlaylist.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.selnoren.app97.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist;
                    // A cancel that lands before building starts returns before any builder is
                    // created.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                        return;
                    } else if (source != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The new builder keeps the source's id and name and copies its
                            // description, author, category and source.
                            expander = new Playlist.PlaylistBuilder(this, source.id, source.name);
                            if (expander != null)
                            {
                                try
                                {
                                    // If any one of the four arrays cannot be found, the whole
                                    // expansion is dropped, with no partial playlist.
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = source.description;
                                    expander.author = source.author;
                                    expander.category = source.category;
                                    expander.source = source.source;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                                catch (Resources.NotFoundException e)
                                {
                                    e.printStackTrace();
                                    playlist = null;
                                }
                            } else
                            {
                                playlist = null;
                            }
                        } else
                        {
                            playlist = null;
                        }
                    } else
                    {
                        playlist = null;
                    }
                    // Cancellation is tested first, so a cancelled builder reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.selnoren.app97.Audio267017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.selnoren.app97.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs in this same worker call after PLAYLIST_EXPANDED has been
                        // sent, so the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    // No current playlist exists, for example before any successful LOAD or
                    // setCurrentPlaylist, so the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.selnoren.app97.Audio267017.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever currentPlaylist holds when this request reaches the worker; a
                // null playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME"));
            } else
            {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread as soon as an intent arrives, before it is
        // queued, so a CANCEL takes effect while the worker is busy with an earlier request. The
        // CANCEL intent is still queued by super, and onHandleIntent then ignores it.
        if (intent != null && "com.selnoren.app97.Audio267017.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null)
            {
                playlistFile.state = Playlist.PlaylistFile.TaskState.CANCELLED;
            }
            if (expander != null)
                expander.cancel();
            // Stopping leads to onDestroy, which cancels any pending or running file task and
            // builder again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
