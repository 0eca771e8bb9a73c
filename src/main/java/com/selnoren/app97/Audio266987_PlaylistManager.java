package com.selnoren.app97;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in a background thread.
 */
public class Audio266987_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives each service instance and is shared with foreground callers
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * The volatile fields are written by onStartCommand on the main thread while onHandleIntent
	 * runs on the worker thread. This flag is only ever set, so once a CANCEL arrives every later
	 * task in this instance reports cancellation.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio266987_PlaylistManager() {
		super("Audio266987_PlaylistManager");
	}

	/**
	 * Get the current Playlist (loaded or expanded).
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. The stored
	 * status tells these apart, except that a cancel leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before the load, so the time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Are we within the specified age limit?
					long age = now - loader.timestamp;
					// A maxAgeMillis of zero or less disables the check. With the default of one
					// day, a file written 25 h ago is STALE. A timestamp in the
					// future gives a negative age and is also STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						p = loader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Reads the last status stored by the service in shared preferences.
	 * 
	 * @param context
	 *            any object that provides access to the shared preferences,
	 *            e.g. an activity
	 * @return the stored status, or UNKNOWN if none was stored
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Must use the same preferences name and key as updateStatus. If they differ, this always
		// returns UNKNOWN.
		SharedPreferences p = context.getSharedPreferences(
				"com.selnoren.app97.Audio266987.PlaylistManager",
				Context.MODE_PRIVATE);
		if (p != null && p.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a constant name,
			// for example after an enum constant is renamed.
			status = PlaylistStatus.valueOf(p.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Make this Playlist current.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
	 * any file.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || null == filename || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);

			// Held in the loader field so a CANCEL can mark it cancelled. onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistFile(p);
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);

				// Inform listeners that a Playlist has been saved
				Intent i = new Intent();
				i.setAction("com.selnoren.app97.Audio266987.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(i);

			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Store the status in shared preferences, where foreground and background
	 * processes can read it.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences p = getSharedPreferences(
				"com.selnoren.app97.Audio266987.PlaylistManager",
				Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				// commit() writes synchronously, so the status is stored before any broadcast that
				// follows.
				e.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Inform listeners that an action has failed

		Intent i = new Intent();
		i.setAction("com.selnoren.app97.Audio266987.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the current status field, so callers must call updateStatus before
		// broadcastError.
		i.putExtra("com.selnoren.app97.PlaylistManager.extra.STATUS", status.name());

		// Depending on the action that failed, we might have a filename or a
		// Playlist ID
		if (null != filename) {
			i.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			i.putExtra("com.selnoren.app97.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(i);
	}

	/**
	 * Convenience method for foreground to call.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored value, which stays as last written if the process dies mid-task.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method for foreground to call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method for foreground to call.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Marks a pending or running load as cancelled by setting its state directly. A save in
	 * progress is left to finish.
	 */
	@Override
	public void onDestroy() {
		// Saving files is not cancelled
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();

	}

	// Runs in the worker thread serving the message queue
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selnoren.app97.Audio266987.PlaylistManager.action.LOAD"
					.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(
						"com.selnoren.app97.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns, so any cancel signal wins over a loaded
					// playlist and replaces the FRESH status.
					if (cancelRequested || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {

						// If the file could not be loaded, p will be null
						if (p != null) {
							// Inform listeners that a Playlist has
							// been loaded
							Intent i = new Intent();
							i.setAction("com.selnoren.app97.Audio266987.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before sending, so receivers that call getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = p;

							i.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					} else {
						// Inform listeners that a file could not
						// be loaded
						Intent i = new Intent();
						i.setAction("com.selnoren.app97.Audio266987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status is NOT_FOUND, STALE or ERROR_LOADING.
						i.putExtra("com.selnoren.app97.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				} // We have a filename
			} else if ("com.selnoren.app97.Audio266987.PlaylistManager.action.EXPAND"
					.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean saveAfterExpanding;
				Playlist p = null;

				// Work on a local reference to the current playlist
				Playlist pl = currentPlaylist;
				// The id is captured up front so error broadcasts name the playlist being
				// expanded, even if currentPlaylist is replaced meanwhile.
				final String playlistId = (pl == null) ? null : pl.id;

				if (pl == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Each id must name a string-array resource. The default of 0 makes
					// getStringArray throw Resources.NotFoundException, reported as ERROR_EXPANDING.
					filesResId = intent
							.getIntExtra("com.selnoren.app97.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent
							.getIntExtra("com.selnoren.app97.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent
							.getIntExtra("com.selnoren.app97.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent
							.getIntExtra(
									"com.selnoren.app97.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					filename = intent
							.getStringExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME");
					// Only an empty filename disables saving. A null filename with the save flag
					// set ends in ERROR_SAVING.
					saveAfterExpanding = ("".equals(filename)) ? false
							: intent
									.getBooleanExtra(
											"com.selnoren.app97.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					if (cancelRequested) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(this, pl.id, pl.name);
							if (expander != null) {
								try {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res
											.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descriptionsResId);
									String[] trackTypes = res
											.getStringArray(trackTypesResId);

									expander.description = pl.description;
									expander.category = pl.category;
									expander.author = pl.author;
									expander.source = pl.source;
									p = expander.addTracks(files, titles, descriptions,
											trackTypes).build();
								} catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}

					// Checked after building, so a cancel during expansion discards the result.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						updateStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							// Inform listeners that a Playlist has
							// been expanded
							Intent i = new Intent();
							i.setAction("com.selnoren.app97.Audio266987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = p;

							i.putExtra("com.selnoren.app97.PlaylistManager.extra.PLAYLIST_ID", p.id);
							sendBroadcast(i);
						}

						// Runs after the PLAYLIST_EXPANDED broadcast, so listeners receive that
						// before the save result.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					}
				}
			} else if ("com.selnoren.app97.Audio266987.PlaylistManager.action.SAVE"
					.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME");
				savePlaylist(this.currentPlaylist, filename);
			} else if ("com.selnoren.app97.Audio266987.PlaylistManager.action.CANCEL"
					.equals(action)) {
				/*
				 * Cancelling is handled in onStartCommand().
				 */
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a CANCEL reaches a task that is
	 * already running in onHandleIntent. The intent is still passed on to the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.selnoren.app97.Audio266987.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Flag checked by the worker thread before and after its tasks
				cancelRequested = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				// onDestroy then repeats the cancellation for any pending or running task.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
