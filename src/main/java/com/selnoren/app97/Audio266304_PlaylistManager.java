/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL action intents, and reports each outcome as a broadcast. The working
 * playlist sits in a static field shared with other components. Each status change is also written
 * to private SharedPreferences under "STATUS", so the static helpers can read progress without a
 * service instance. CANCEL is handled in onStartCommand on the main thread by setting flags that
 * the running work checks afterwards. EXPAND works on whatever playlist an earlier LOAD or
 * setCurrentPlaylist left, and can chain into a save.
 */
package com.selnoren.app97;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.selnoren.app97.Playlist.PlaylistBuilder;
import com.selnoren.app97.Playlist.PlaylistFile;
import com.selnoren.app97.Playlist.PlaylistFile.TaskState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio266304_PlaylistManager extends IntentService {
	
	/**
	 * Static, so the playlist outlives service instances. It is replaced after a successful load
	 * or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread; volatile makes each
	 * write visible across threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by CANCEL and read by onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * The running file task and builder are kept in fields so onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile PlaylistFile playlistFileTask;
	private volatile PlaylistBuilder playlistBuilder;
	
	public Audio266304_PlaylistManager() {
		super("Audio266304_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load finished without cancellation or failure and the file
	 * is fresh enough. Otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND, or
	 * leaves the status at LOADING when the task was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFileTask = new PlaylistFile();
		if (playlistFileTask != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the age.
				long now = System.currentTimeMillis();
				playlistFileTask.load(this, filename);
				if (!playlistFileTask.isCancelled() && !playlistFileTask.hasFailed()) {
					// Example: with the default maxAge of 86,400,000 and a file saved two days
					// earlier, age is about 172,800,000, so the status becomes STALE and null is
					// returned.
					long age = now - playlistFileTask.timestamp;
					/* A negative age counts as stale; a maxAge <= 0 accepts
					 * the playlist whatever its age. */
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFileTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status last persisted by setStatus and returns UNKNOWN when none was written.
	 * valueOf needs an enum constant name, which setStatus supplies by storing name().
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.selnoren.app97.Audio266304.PlaylistManager", 
                                                                  MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || 
			    status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/* The playlist can be explicitly saved by a client by calling 
	 * the startService(Intent intent) method with the given intent 
	 * with the following parameters:
	 * 
	 * getAction(): com.selnoren.app97.Audio266304.PlaylistManager.action.SAVE
	 * getStringExtra(): com.selnoren.app97.PlaylistManager.extra.FILENAME
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and takes the ERROR_SAVING
		// path below, as an IOException does. Only a successful save returns early with a
		// PLAYLIST_SAVED broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFileTask = new PlaylistFile(playlist);
			if (playlistFileTask == null) {
				return;
			}
			try {
				playlistFileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent msg = new Intent();
				msg.setAction("com.selnoren.app97.Audio266304.PlaylistManager.broadcast.PLAYLIST_SAVED");
				msg.addCategory("android.intent.category.DEFAULT");
				msg.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(msg);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first because broadcastError reads it. commit() writes synchronously, so a
	 * receiver calling getStatus after the following broadcast sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.selnoren.app97.Audio266304.PlaylistManager", 
                                                                                  MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor prefsEditor = prefs.edit();
	        if (prefsEditor != null) {
	        	prefsEditor.putString("STATUS", newStatus.name());
	        	prefsEditor.commit();
	        }
        }
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction("com.selnoren.app97.Audio266304.PlaylistManager.broadcast.ERROR");
		msg.addCategory("android.intent.category.DEFAULT");
		// The status extra carries the current status, so callers set the specific error status
		// before calling this.
		msg.putExtra("com.selnoren.app97.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			msg.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			msg.putExtra("com.selnoren.app97.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(msg);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may still be busy, so cancellation reaches
		// a task already in progress. The CANCEL intent is still queued by super and later reaches
		// the empty branch in onHandleIntent.
		if (intent != null && "com.selnoren.app97.Audio266304.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFileTask != null) {
				playlistFileTask.state = TaskState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (playlistFileTask != null) {
			// An unfinished file task is cancelled unless a save is under way, which is left to
			// finish.
			if (status != PlaylistStatus.SAVING &&
				(playlistFileTask.isPending() || playlistFileTask.isRunning())) {
				playlistFileTask.state = TaskState.CANCELLED;
			}
		}
		if (playlistBuilder != null &&
			(playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selnoren.app97.Audio266304.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the caller gives no maximum age.
				long maxAge = intent.getLongExtra("com.selnoren.app97.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000L); // 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns, and it takes
					// precedence over any loaded result.
					if (cancelled      || 
						playlistFileTask != null && playlistFileTask.isCancelled() ||
						playlistBuilder  != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The status extra (STALE, NOT_FOUND, ERROR_LOADING) tells receivers why
						// nothing was loaded.
						Intent msg = new Intent();
						msg.setAction("com.selnoren.app97.Audio266304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						msg.addCategory("android.intent.category.DEFAULT");
						msg.putExtra("com.selnoren.app97.PlaylistManager.extra.STATUS", status.name());
						msg.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(msg);
					} else if (playlist != null) {
						Intent msg = new Intent();
						msg.setAction("com.selnoren.app97.Audio266304.PlaylistManager.broadcast.PLAYLIST_LOADED");
						msg.addCategory("android.intent.category.DEFAULT");
						// Assigned before the broadcast so receivers calling getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						msg.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(msg);
					}
				}
			} else if ("com.selnoren.app97.Audio266304.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist; 
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = playlist.id;
					// All four ids must be given: getStringArray throws
					// Resources.NotFoundException for the default 0, reported as ERROR_EXPANDING.
					int filesResId = intent.getIntExtra("com.selnoren.app97.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.selnoren.app97.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.selnoren.app97.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.selnoren.app97.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving. A null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = (("".equals(filename)) ? false :
						                          intent.getBooleanExtra("com.selnoren.app97.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
						                        		  				 false));
					Playlist expandedPlaylist = null;
					// Cancellation before building returns at once, without touching
					// currentPlaylist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistBuilder = new PlaylistBuilder(this, playlist.id, playlist.name);
							if (playlistBuilder != null) {
								try {
									// Each array must exist. A missing one throws
									// NotFoundException, leaves expandedPlaylist null and is
									// reported as ERROR_EXPANDING.
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistBuilder.description = playlist.description;
									playlistBuilder.category = playlist.category;
									playlistBuilder.author = playlist.author;
									playlistBuilder.source = playlist.source;
									expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// A builder cancelled while adding tracks outranks any result it produced.
					if (playlistBuilder  != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent msg = new Intent();
						msg.setAction("com.selnoren.app97.Audio266304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						msg.addCategory("android.intent.category.DEFAULT");
						// Replaced before the PLAYLIST_EXPANDED broadcast, and before the save, so
						// both see the expanded playlist.
						currentPlaylist = expandedPlaylist;
						msg.putExtra("com.selnoren.app97.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(msg);
						if (saveAfterExpanding) {
							// savePlaylist sets SAVING itself and sends its own saved or error
							// broadcast after the expanded one.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if ("com.selnoren.app97.Audio266304.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist rejects a null currentPlaylist or a missing filename with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.selnoren.app97.Audio266304.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
