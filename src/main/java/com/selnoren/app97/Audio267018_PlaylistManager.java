/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file and accepts it
 * only if it is young enough, EXPAND builds a full playlist from string-array resources, and SAVE
 * writes the current playlist to a file. The static currentPlaylist carries the result of one
 * request to the next, so EXPAND and SAVE act on whatever a prior LOAD, EXPAND or
 * setCurrentPlaylist left there. Each step records a status both in memory and in
 * SharedPreferences, so the static helpers can query it without a service instance. CANCEL is
 * intercepted on the main thread in onStartCommand; the worker checks the flags it sets after each
 * task, and outcomes are sent as broadcasts in the default category.
 */
package com.selnoren.app97;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio267018_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, so it must be
	 * volatile. It is set only to true here, so it holds for every later request this instance
	 * handles.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Holds the running builder so onStartCommand and onDestroy can cancel it from another thread.
	 */
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Holds the running load or save so it can be marked cancelled from another thread. Each load
	 * or save replaces the previous one.
	 */
	private volatile Playlist.PlaylistFile fileTask;
	/**
	 * In-memory copy of the last status written by setStatus. Error and not-loaded broadcasts copy
	 * its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int. It is widened to long when
	 * used as the getLongExtra default.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;         // 1 day

	public static final String PREFS_NAME = "com.selnoren.app97.Audio267018.PlaylistManager";
	public static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives the service instance and is shared by every request and the static
	 * accessors. It is only written on the worker thread or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	public Audio267018_PlaylistManager()
	{
		super("Audio267018_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file loaded and is within maxAgeMillisecs; otherwise it
	 * returns null and leaves the reason in status. For example, with a maximum of 86,400,000 and
	 * a file stamped two hours earlier, elapsed is 7,200,000, so the status is FRESH. A maximum of
	 * 0 or less accepts any age. A negative elapsed time, from a timestamp later than now, counts
	 * as STALE.
	 */
	private Playlist loadPlaylist(String playlistFileName,
								  long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;

		fileTask = new Playlist.PlaylistFile();

		if (fileTask != null)
		{
			try
			{
				// Taken before the load, so the time spent loading does not add to the file's age.
				long currentTimestamp = System.currentTimeMillis();

				fileTask.load(this, playlistFileName);

				// When open is cancelled, the status stays LOADING and null is returned; the caller
				// then reports the cancellation.
				if (!fileTask.isCancelled() && !fileTask.hasFailed())
				{
					long elapsedMillisecs = currentTimestamp - fileTask.timestamp;
					if (maxAgeMillisecs <= 0
							|| (elapsedMillisecs >= 0
							&& elapsedMillisecs <= maxAgeMillisecs))
					{
						loadedPlaylist = fileTask.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (fileTask.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. setStatus only ever writes enum names, but
	 * valueOf would throw IllegalArgumentException on any other string under this key.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preference = contextWrapper.getSharedPreferences(PREFS_NAME, Context
				.MODE_PRIVATE);

		if (preference != null && preference.contains(PREFS_KEY_STATUS))
		{
			String strStatus = preference.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(strStatus);
		}

		return status;
	}

	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null name or an empty name skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast. An IOException during the write ends the same way.
	 */
	private void savePlaylist(Playlist playlist,
							  String playlistFileName)
	{
		if (playlist != null
				&& playlistFileName != null
				&& !"".equals(playlistFileName))
		{
			setStatus(PlaylistStatus.SAVING);

			fileTask = new Playlist.PlaylistFile(playlist);

			if (fileTask != null)
			{
				try
				{
					fileTask.save(this, playlistFileName);

					setStatus(PlaylistStatus.SAVED);

					Intent intentPlaylistSaved = new Intent();

					intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
					intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
					intentPlaylistSaved.putExtra(EXTRA_FILENAME, playlistFileName);

					sendBroadcast(intentPlaylistSaved);

					// Returns early so the error status and broadcast below apply only to the
					// failure paths.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * commit() writes synchronously, so the new status is on disk before any broadcast that
	 * follows. A receiver that calls readStatus therefore sees it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the status field as it stands, so callers set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(intent);
	}

	/**
	 * These read the persisted status, so any component with a ContextWrapper can ask without
	 * binding to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * A save in progress is left to finish, while a pending or running expansion is always
	 * cancelled.
	 */
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING) // a save in progress is not interrupted

		{
			if (fileTask != null)
			{
				if (fileTask.isRunning() || fileTask.isPending())
				{
					fileTask.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				}
			}
		}

		if (expandTask != null)
		{
			if (expandTask.isRunning() || expandTask.isPending())
			{
				expandTask.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread, so CANCEL takes effect while the worker is still busy with an
	 * earlier intent. The intent is still passed to super and queued; onHandleIntent then ignores
	 * it.
	 */
	public int onStartCommand(Intent intent,
							  int flags,
							  int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;

				if (fileTask != null)
				{
					fileTask.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				}

				if (expandTask != null)
				{
					expandTask.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called once per queued intent, one at a time, on the worker thread.
	 */
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives one day. Sending 0 or a negative value accepts a file of
				// any age.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				if (playlistFileName != null && !"".equals(playlistFileName))
				{
					Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);

					// Cancellation is tested before the result, so a playlist loaded just before a
					// cancel is discarded.
					if (cancelRequested
							|| (fileTask != null && fileTask.isCancelled())
							|| (expandTask != null && expandTask.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent intentPlaylistLoaded = new Intent();

							intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							intentPlaylistLoaded.putExtra(EXTRA_FILENAME, playlistFileName);

							sendBroadcast(intentPlaylistLoaded);
						}
					}
					else
					{
						// The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
						// tells receivers why.
						Intent intentPlaylistNotLoaded = new Intent();
						intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, playlistFileName);

						sendBroadcast(intentPlaylistNotLoaded);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(playlistFileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;

				String playlistId = null;

				if (playlist != null)
				{
					playlistId = playlist.id;

					// All four resource ids must be supplied; each defaults to 0 when missing, which
					// ends in ERROR_EXPANDING.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name still passes this test, so the decision rests on the flag.
					// savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding =
							(!"".equals(fileName)
									&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// The builder receives only id and name; the remaining metadata is
							// copied from the source playlist below.
							expandTask = new Playlist.PlaylistBuilder(this, playlist.id, playlist.name);

							if (expandTask != null)
							{
								try
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] description = resources.getStringArray(descriptionsResId);
									String[] trackType = resources.getStringArray(trackTypesResId);

									expandTask.description = playlist.description;
									expandTask.author = playlist.author;
									expandTask.category = playlist.category;
									expandTask.source = playlist.source;
									expandedPlaylist = expandTask
											.addTracks(files, titles, description, trackType)
											.build();
								}
								catch (Resources.NotFoundException e)
								{
									e.printStackTrace();
								}
							}
						}
					}

					// A cancelled build is reported as cancelled even if it returned a playlist.
					if (expandTask != null && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null)
						{
							Intent intentPlaylistExpanded = new Intent();

							intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before notifying, so a following SAVE
							// writes the expanded version.
							currentPlaylist = expandedPlaylist;
							intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);

							sendBroadcast(intentPlaylistExpanded);
						}

						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, so the status moves on to SAVING
							// and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
						}

					}
					else
					{
						// Reached when resources were unavailable, an array was not found or the
						// build returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again on its valid path. With no current playlist it
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Intent actions handled by onHandleIntent (LOAD, EXPAND, SAVE) and by onStartCommand
	 * (CANCEL).
	 */
	public static final String ACTION_LOAD = "com.selnoren.app97.Audio267018.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND = "com.selnoren.app97.Audio267018.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE = "com.selnoren.app97.Audio267018.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.selnoren.app97.Audio267018.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent by this service; receivers need the default category, which every
	 * broadcast here adds.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.selnoren.app97.Audio267018.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.selnoren.app97.Audio267018" +
			".PlaylistManager" +
			".broadcast" +
			".PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.selnoren.app97.Audio267018" +
			".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.selnoren.app97.Audio267018" +
			".PlaylistManager" +
			".broadcast" +
			".PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = "com.selnoren.app97.Audio267018" + "" +
			".PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a prefix different from the action and broadcast names, so senders must use
	 * these constants rather than retyping the strings.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.selnoren.app97" +
			".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Int resource ids of string arrays, read with getIntExtra and defaulting to 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.selnoren.app97.PlaylistManager.extra" +
			".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.selnoren.app97.PlaylistManager.extra" +
			".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.selnoren.app97.PlaylistManager" +
			".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.selnoren.app97.PlaylistManager" +
			".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.selnoren.app97.PlaylistManager.extra" +
			".FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.selnoren.app97.PlaylistManager.extra" +
			".PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.selnoren.app97.PlaylistManager.extra" +
			".STATUS";


	/**
	 * Read with getLongExtra, so the sender must put a long; an int value under this key is not
	 * read and the one-day default applies.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.selnoren.app97.PlaylistManager" +
			".extra.MAX_AGE_MILLISECS";
}
