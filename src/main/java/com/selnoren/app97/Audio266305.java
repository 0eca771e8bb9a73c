/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * downloads through a bound AudioCacheService, and list persistence through the
 * Audio266305_PlaylistManager service. The playlist is either built directly from resource arrays
 * in onCreate or loaded or expanded by the manager. The manager's replies arrive in
 * PlaylistManagerReceiver, which hands the new list to the player through syncServicePlaylist.
 * Player broadcasts arrive in AudioServiceReceiver and update the title, seek bar, play/pause
 * buttons and blinking time. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so that order must be kept. Context-menu group ids select
 * the action: setting a ringtone, notification or alarm through a permission chain, sharing, a
 * track-info lookup whose result is posted to the handler, cache commands, or playback commands.
 */
package com.selnoren.app97;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Serves as the click listener for the transport and indicator buttons and as both row listeners
 * of AudioListAdapter; refreshList passes this activity as those listeners when it creates the
 * adapter.
 */
public class Audio266305 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnRowSelectedListener, AudioListAdapter.OnRowContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * One checker is shared by every instance; isParentReachable asks it about this activity with
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the player's state, position, now-playing text, track and error
	 * broadcasts. Every broadcast is ignored unless the bound service is playing the same playlist
	 * this activity shows, so updates from another list never touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist())
				return; 
			if ("com.selnoren.app97.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.selnoren.app97.extra.STATE");
				// valueOf needs an exact PlayerState constant name; any other extra value throws
				// here instead of falling into the default branch.
				final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button straight away and resets the position to
					// 0:00. It stops any blink left over from a pause so the time view ends up
					// visible.
					case Preparing: 
						if (playerService != null) {
							setTrackTitle(playerService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped: 
						// onStop clears seekBar, so a Stopped broadcast that arrives before
						// updateSeekBar runs again looks the view up first.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked only when it holds something other than the
						// no-track text, so that placeholder stays after a stop.
						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
						break;
					case Playing: 
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused: 
						// Paused starts the blink of the current-time view; the Preparing, Playing
						// and Stopped branches each stop it and make the view visible again.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break; 
					default:
						break;
				}
				// Each state change redraws every row so the current track's row reflects the new
				// player state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.selnoren.app97.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar's max, which updateSeekBar
					// sets from getDuration; TimeFormatter turns it into the clock text.
					int position = intent.getIntExtra("com.selnoren.app97.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.selnoren.app97.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.selnoren.app97.extra.NOW_PLAYING_TEXT");
				if (title != null && title.length() != 0) {
					// A stopped player discards late title updates
					if (playerService != null && playerService.getPlayerState() == AudioService.PlayerState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					title = "";
				} else {
					// A missing or empty now-playing text falls back to the no-track placeholder
					// instead of clearing the title.
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if ("com.selnoren.app97.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.selnoren.app97.broadcast.ERROR".equals(action)) {
				// An error message takes over the title line; a broadcast without a message leaves
				// the title unchanged.
				String message = intent.getStringExtra("com.selnoren.app97.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Handles the manager's replies to loadPlaylist, expandPlaylist and savePlaylist; the new list
	 * itself is read from Audio266305_PlaylistManager.getCurrentPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			boolean updateCurrentTrack = true;
			if ("com.selnoren.app97.Audio266305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Because && binds tighter than ||, this reads as: no bound service, or a service
				// that holds a different playlist. Either way the service's playlist is not
				// replaced below, which also keeps the setPlaylist call from running on a null
				// service.
				if (playerService == null || playerService.getPlaylist() != null
					&& !playerService.getPlaylist().matches(playlist))
				updateCurrentTrack = false;
				// Repeat and shuffle are read from preferences and written onto the loaded list,
				// so the user's last choice wins over whatever the saved file held.
				Playlist.RepeatMode repeat = loadRepeatMode();
				Playlist.ShuffleMode shuffle = loadShuffleMode();
				Playlist newPlaylist = Audio266305_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// The player is synced before the list is redrawn so the service's current
					// index and state are already on the new list when the rows bind.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// This stores the loaded list as the manager's current playlist and asks the
					// manager to write it back to the same JSON file.
					savePlaylist();
					if (updateCurrentTrack) {
						playerService.setPlaylist(playlist);
						playerService.errorCount = 0;
					}
					updateSeekBar();
					// After a reload of the playing list, a paused player gets its time blink
					// back, since the redraw does not restart it.
					if (playerService != null && isPlayingPlaylist()) {
						if (playerService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.selnoren.app97.Audio266305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the list is rebuilt from resources; expandPlaylist
				// also shows the refresh progress.
				expandPlaylist();
			} else if ("com.selnoren.app97.Audio266305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same replace rule as for a loaded list: the service keeps its own list when it
				// plays another one or is not bound.
				if (playerService == null || playerService.getPlaylist() != null
					&& !playerService.getPlaylist().matches(playlist))
				updateCurrentTrack = false;
				Playlist.RepeatMode repeat = loadRepeatMode();
				Playlist.ShuffleMode shuffle = loadShuffleMode();
				Playlist newPlaylist = Audio266305_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (updateCurrentTrack) {
						playerService.setPlaylist(playlist);
						playerService.errorCount = 0;
					}
				}
				// Progress is collapsed even when the manager returned no list, so the refresh
				// spinner cannot stay open.
				hideRefreshItem();
			} else if ("com.selnoren.app97.Audio266305.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.selnoren.app97.Audio266305.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.selnoren.app97.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						// Only an expansion failure needs the progress collapsed; any other error
						// status changes nothing here.
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					} 
				} 
			} 
		} 
	} 

	/**
	 * Registered in onStart for SetRingtoneService's success and error broadcasts; both branches
	 * do nothing with them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.selnoren.app97.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.selnoren.app97.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Builds the share text for one item. A titled item gets its non-empty album, artist and year
	 * in brackets, in that order and joined by commas, then its URL if it is shareable. For
	 * example, title "Song", album "Live", year "1999" and no artist give "Song (Live, 1999)". An
	 * untitled item uses its bare URL, a null item gives "".
	 */
	private String buildListeningToText(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String albumName = item.album;
				String artistName = item.artist;
				String yearCreated = item.year;
				boolean hasAlbum = albumName != null && albumName.length() > 0;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasYear = yearCreated != null && yearCreated.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += albumName;
						if (hasArtist) {
							trackTitle += ", " + artistName;
						}
						if (hasYear) {
							trackTitle += ", " + yearCreated;
						}
					} else if (hasArtist) {
						trackTitle += artistName;
						if (hasYear) {
							trackTitle += ", " + yearCreated;
						}
					} else if (hasYear) {
						trackTitle += yearCreated;
					}
					trackTitle += ")";
				}
				// The URL is appended after a space only for items that report a shareable URL.
				if (item.hasShareableUrl()) {
					if (trackTitle.length() > 0)
					trackTitle += " ";
					trackTitle += item.url;
				}
			} else {
				// With no title, the URL is used whether or not hasShareableUrl would allow it;
				// with neither, the text stays empty.
				String trackUrl = item.url;
				if (trackUrl != null && trackUrl.length() > 0) {
					trackTitle = item.url;
				} else {
					trackTitle = "";
				}
			}
		}
		// A non-empty track text goes through the listening_to format; an empty one stays empty.
		return trackTitle.length() == 0 ? trackTitle : getString(R.string.listening_to, trackTitle);
	}

	/**
	 * From API 23 (M) writing system settings needs the user's grant through
	 * Settings.System.canWrite; older releases grant it with the manifest, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean enabled = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			enabled = Settings.System.canWrite(this);
		}
		return enabled;
	}

	/**
	 * A device whose phone type is PHONE_TYPE_NONE has no telephony, so ringtones are refused on
	 * it. A missing TelephonyManager is counted as a phone.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telManager == null 
		|| telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Clearing startProgressWhenReady stops onCreateOptionsMenu from reopening the progress view
	 * when the menu is built later.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True only when both the service and the local list exist and match; most UI updates and the
	 * prev/next routing depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return playerService != null && playlist != null
			&& playlist.matches(playerService.getPlaylist());
	}

	/**
	 * maxAgeMillis goes to the playlist manager. onCreate and onRestart pass one day or 0.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The manager answers with a broadcast handled in PlaylistManagerReceiver; a
		// PLAYLIST_NOT_LOADED answer leads to expandPlaylist.
		Intent intent = new Intent("com.selnoren.app97.Audio266305.PlaylistManager.action.LOAD", null, this, Audio266305_PlaylistManager.class);
		intent.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", "Audio266305_playlist.json");
		intent.putExtra("com.selnoren.app97.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Receives metadata from AssetInfoTask or StreamInfoTask. The activity is held weakly so a
	 * running task does not keep a finished activity alive, and the result is posted to the
	 * activity's handler so the dialogs change on the main thread.
	 */
	final static class CallbackAsset implements TrackMetadataListener {
		WeakReference<Audio266305> activityRef;
		AudioItem item;

		CallbackAsset(Audio266305 activity, AudioItem item) {
			activityRef = new WeakReference<Audio266305>(activity);
			this.item = item;
		}

		@Override
		public void onMetadataLoaded(TrackMetadata metadata) {
			// Null metadata counts as a failed lookup and takes the same path as a task error.
			if (metadata == null) {
				onTrackInfoTaskError(item);
				return;
			}
			Audio266305 activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				Handler handler = activity.handler;
				if (handler != null) {
					// Artist, album and year come from the metadata; the description comes from
					// the playlist item.
					CallbackAssetSuccess callback = new CallbackAssetSuccess(activity, item, metadata.artist, metadata.album, metadata.year, item.description);
					handler.post(callback);
				}
			} 
		}
		
		/**
		 * The task fields are cleared before the error dialog is posted, so a new lookup can start
		 * even if the post never runs.
		 */
		public void onTrackInfoTaskError(AudioItem item) {
			Audio266305 activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				activity.trackInfoTask = null;
				activity.trackInfoItem = null;
				Handler handler = activity.handler;
				if (handler != null) {
					CallbackError callback = new CallbackError(activity, item);
					handler.post(callback);
				}
			}
		}
	}

	/**
	 * Copies the fetched metadata into the activity's track fields, then swaps progress dialog 3
	 * for info dialog 2. onPrepareDialog reads those fields; an empty trackShoutcast hides the
	 * stream section.
	 */
	final static class CallbackAssetSuccess implements Runnable {
		WeakReference<Audio266305> activityRef;
		AudioItem item;
		String albumName;
		String yearCreated;
		String artist;
		String description;

		CallbackAssetSuccess(Audio266305 activity, AudioItem item, String artist, String albumName, String yearCreated, String description) {
			activityRef = new WeakReference<Audio266305>(activity);
			this.item = item;
			this.artist = artist;
			this.albumName = albumName;
			this.yearCreated = yearCreated;
			this.description = description;
		}

		@Override
		public void run() {
			Audio266305 activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				activity.trackInfoTask = null;
				activity.trackInfoItem = null;
				activity.trackArtist = artist;
				activity.trackAlbum = albumName;
				activity.trackYear = yearCreated;
				activity.trackDescription = description;
				activity.trackShoutcast = "";
				activity.trackTitle = item.title;
				// A new result always opens the info dialog at the top of its scroll view.
				activity.scrollY = 0;
				activity.showingTrackInfo = true;
				// removeDialog dismisses and discards the progress dialog, so the next
				// showDialog(3) builds and prepares a new one.
				activity.removeDialog(3);
				activity.showDialog(2);
			} 
		}
	}

	/**
	 * Shows the info dialog in its error form. The item is held weakly too; if it has been
	 * collected, the title falls back to the generic metadata-error text.
	 */
	final static class CallbackError implements Runnable {
		WeakReference<Audio266305> activityRef;
		WeakReference<AudioItem> itemRef;

		CallbackError(Audio266305 activity, AudioItem item) {
			activityRef = new WeakReference<Audio266305>(activity);
			itemRef = new WeakReference<AudioItem>(item);
		}

		@Override
		public void run() {
			Audio266305 activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				AudioItem item = itemRef.get();
				try {
					String trackTitle;
					if (item != null) {
						trackTitle = item.title;
						// The title is used when present, otherwise the URL.
						if (trackTitle != null && trackTitle.length() > 0)
						activity.trackTitle = item.title;
						else
						activity.trackTitle = item.url;
					} else {
						activity.trackTitle = activity.getString(R.string.error_getting_metadata_stream);
					}
					activity.trackShoutcast = activity.getString(R.string.metadata_error_stream_unavailable);
					activity.trackArtist = "";
					activity.trackAlbum = "";
					activity.trackYear = "";
					activity.trackDescription = "";
					activity.scrollY = 0;
					activity.showingTrackInfo = true;
					activity.removeDialog(3);
					activity.showDialog(2);
				} catch (Exception ex) {
					Toast.makeText(activity, item != null ? item.url : "", Toast.LENGTH_LONG).show();
				}
			} 
		}
	}

	/**
	 * Posted when dialog 3 is prepared without a trackInfoItem; it only shows a toast, and the
	 * progress dialog stays open.
	 */
	final static class CallbackNone implements Runnable {
		WeakReference<Audio266305> activityRef;

		CallbackNone(Audio266305 activity) {
			activityRef = new WeakReference<Audio266305>(activity);
		}

		@Override
		public void run() {
			Audio266305 activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				Toast.makeText(activity, activity.getString(R.string.error_getting_track_info), Toast.LENGTH_LONG).show();
			} 
		}
	}

	/**
	 * Plays one row: it marks the index current, hands the playlist to the service and sends the
	 * play action with that index. A row the adapter cannot return sends nothing, though the
	 * current index has already moved.
	 */
	private void playTrackAt(int selected) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(selected);
		}
		AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
		AudioItem playlistItem = adapter != null ? adapter.getItem(selected) : null;
		if (playlistItem != null && playerService != null) {
			playerService.setPlaylist(playlist);
			playerService.errorCount = 0;
			// Autoplay is turned off; the track starts from this explicit play request.
			playerService.setAutoPlay(false);
			
			Intent intent = new Intent(playerService.getPlayAction(), null,
				this, playerService.getClass());
			intent.putExtra("com.selnoren.app97.extra.TRACK_INDEX", selected);
       
			startService(intent);
			// Clearing titleView makes the next updateSeekBar look the view up again and set it
			// from the service's now-playing text, since it only sets the title when titleView is
			// null.
			titleView = null;
			// With no binding yet, the same play intent is used to bind; onServiceConnected then
			// refreshes the seek bar. Otherwise the seek bar is refreshed right away.
			if (!playerBound) {
				playerBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards. It then
	 * scrolls back to the row saved by savePosition under "listIndex", 0 if none was saved.
	 */
	private void refreshList() {
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				recycler.setAdapter(new AudioListAdapter(this, this, this,
					this.playlist, R.layout.audio_list_row_audio266305));
			} else {
				AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				layoutManager.scrollToPosition(index);
			} 
			// When pendingRefresh is set, the first track starts only if the player is stopped, or
			// paused on a different list. For example, a player paused on this same list keeps its
			// place and nothing is started.
			if (pendingRefresh && playlist != null && playerService != null) {
				boolean sameList = playlist.matches(playerService.getPlaylist());
				if (playerService.isStopped() || (playerService.isPaused() && !sameList)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			} 
		} 
	} 

	/**
	 * The position argument is the list position chosen in the context menu, and it
	 * reaches setItemAsSound as that method's position. The request code (1, 2 or 3) is what picks
	 * ringtone, notification or alarm. Both values are kept in the pending fields so an
	 * asynchronous permission result can finish the job, and -1 in either field means nothing is
	 * pending.
	 */
	private void requestStoragePermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		// When the permission is already granted, the sound is set at once and the pending fields
		// are cleared. Otherwise the answer comes back through onRequestPermissionsResult under
		// the same request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If the user declined before, an explanation dialog comes first. OK asks for the
			// permission with the saved code, while Cancel or backing out clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio266305.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						} 
					} 
				}; 
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					} 
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				// The first request, or one after "don't ask again", goes straight to the system
				// prompt.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		} else {
			switch (requestCode) {
				// Request codes 1, 2 and 3 map to ringtone, notification and alarm.
				// onRequestPermissionsResult and onRowContextMenu use the same mapping.
				case 1: 
					setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: 
					setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: 
					setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					break; 
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Sends the user to the system write-settings screen after an explanation. Its result returns
	 * to onActivityResult under request code 50, which continues into requestStoragePermission
	 * with the code and position saved here.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: 
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes ACTION_MANAGE_WRITE_SETTINGS open this app's own
						// entry instead of the full list.
						intent.setData(Uri.parse("package:com.selnoren.app97"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE: 
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				} 
			} 
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			} 
		}; 
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.selnoren.app97.Audio266305.PlaylistManager.action.SAVE", null, this, Audio266305_PlaylistManager.class);
		intent.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", "Audio266305_playlist.json");
		// The playlist is placed in the manager's static slot before the service starts, so the
		// save writes this instance.
		Audio266305_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, the player state and the current track index in this
	 * activity's private preferences; refreshList reads "listIndex" back. NO_POSITION, as with an
	 * empty list, is stored as 0. commit writes at once, before the activity can go away.
	 */
	private void savePosition() {
		int firstPosition;
		if (layoutManager != null) {
			firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPosition == RecyclerView.NO_POSITION) {
				firstPosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The view is looked up lazily and cached; a layout without time_current makes this a no-op.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for ringtones only, that the device has telephony. Only
	 * then does it start SetRingtoneService with the item, the playlist folder and the sound type.
	 * For example, position 5 in a three-track list yields no item and an error toast.
	 */
	private void setItemAsSound(int position, int soundType) {
		boolean hasStorage = "mounted".equals(Environment.getExternalStorageState());
		if (!hasStorage) {
			// getSoundTypeName throws for any type other than ringtone, notification or alarm;
			// only those three reach here.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		} 
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				if (item.source.isLive()) { 
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					return;
				} 
				boolean hasPhone = hasCellularPhone();
				// Notification and alarm sounds are allowed without telephony; only the ringtone
				// needs a phone.
				if (hasPhone || soundType != RingtoneManager.TYPE_RINGTONE) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.selnoren.app97.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.selnoren.app97.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.selnoren.app97.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				} else { // TYPE_RINGTONE
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} 
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} 
	}

	/**
	 * Applies a repeat mode to the service and the local list, recolours the indicator and stores
	 * the mode name under REPEAT_MODE, where loadRepeatMode reads it. Menu calls pass null text,
	 * so only the button cycle shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (playerService != null) {
			playerService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.selnoren.app97.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		} 
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on both lists; turning shuffle on reshuffles the local list. The service's
	 * list is reshuffled only when its order differs from the local one, so a list shared by both
	 * after onServiceConnected is not shuffled twice. The mode is stored under PLAYLIST_MODE for
	 * loadShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		Playlist servicePlaylist;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		servicePlaylist = playerService != null ? playerService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameOrder = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!sameOrder)
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.selnoren.app97.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		} 
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The view is looked up lazily and cached like the current-time view.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is kept even when no title view exists; it is saved in onSaveInstanceState and
	 * compared against the no-track text by the player receiver.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	static private String getEventName() {
		String activityName = "Audio".toLowerCase();
		String eventName = "_event";
		return activityName + eventName;
	}

	/**
	 * Maps a RingtoneManager type to its display name for the toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String name = "";
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	private void showPermissionDialog(String text, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the button constant;
		// backing out or tapping outside goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * One Toast is reused, so quick repeats replace the text instead of queueing a new toast each
	 * time.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Shows info for a live stream. The task fields are cleared at once, and the dialog swap is
	 * posted to the handler so it runs on the main thread whatever thread called this.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;

		final Handler handler = this.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Only stream info other than the instance returned by ShoutcastInfo.empty()
					// is shown. A song title adds a blank line and the song under the station,
					// e.g. "Station", blank line, "Song"; a non-zero status reads as online.
					if (info != null && info != ShoutcastInfo.empty()) {
						String title = "";
						String lineSep = System.getProperty("line.separator");
						String songTitle = info.getSongTitle();
						if (songTitle.length() > 0)
							title = item.title + lineSep + lineSep
							+ info.getSongTitle();
						else
							title = item.title;
						trackTitle = title;
						trackShoutcast = (info.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)) + lineSep
							+ getString(R.string.metadata_current_listeners, info.currentListeners,
							info.uniqueListeners) + lineSep
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep
							+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.url);
				} 
			}); 
		} 
	} 

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
	 * and the service is playing this activity's list; for example, a Playing broadcast for
	 * another list still shows the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlayingOrRestart) {
		boolean showPause = isPlayingOrRestart && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			} 
		} 
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			} 
		} 
	} 

	/**
	 * OFF uses the plain icon with the inactive tint, ONE_TRACK the repeat-one icon in the theme
	 * colour, and ALL_TRACKS the plain icon in the theme colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (mode) {
				case OFF: 
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK: 
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS: 
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					// This filter replaces the one set just above, so ALL_TRACKS ends up in the
					// theme colour with SRC_IN.
					repeatIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default: 
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break; 
			}
		} 
	} 

	/**
	 * SEQUENTIAL and unknown modes reset to the shuffle icon with the inactive tint; SHUFFLE keeps
	 * the current icon and only switches to the theme colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL: 
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE: 
					shuffleButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default: 
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break; 
			}
		} 
	} 

	/**
	 * Reconciles the cache service's records with the playlist in the background. A downloaded
	 * flag is kept only when keepDownloads is on and the file still exists, and queued items
	 * download automatically when allowed. Stale playing or streaming marks become STOPPED, and
	 * the current track gets STREAMING, PLAYING or PAUSED. The result tells onPostExecute whether
	 * the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio266305 owner;

		@Override 
		protected final Object doInBackground(Object... params) {
			boolean isChanged = false;
			if (owner.playlist == null || owner.cacheService == null)
				return new Boolean(isChanged);
			boolean keepDownloads = CachePreferences.keepDownloads();
			boolean autoDownload = CachePreferences.autoDownload();

			if (owner.playerService != null) {
				boolean playingPlaylist = owner.playlist.matches(owner.playerService.getPlaylist());
				// When another list is playing, comparison runs against AudioItem.empty(), and
				// every later current-track test is also guarded by playingPlaylist.
				AudioItem trackItem = playingPlaylist ? owner.playerService.getCurrentItem() : AudioItem.empty();

				int itemCount = owner.playlist.size();
				for (int i = 0; i < itemCount; i++) {
					// Cancellation is checked once per item so onStop's cancel ends the loop
					// early.
					if (isCancelled())
						break;
					AudioItem item = owner.playlist.getItem(i);
					if (item != null) {
						String url = item.url;
						boolean isCurrentTrack = item.isSameAs(trackItem);

						if (owner.cacheService.contains(url)) {
							CacheItem cacheItem = owner.cacheService.getItem(url);
							if (cacheItem.downloaded) {
								boolean removeDownload = true;
								// With keepDownloads on, a downloaded record whose file is gone
								// loses its flag and one whose file exists keeps it; with it off,
								// every downloaded flag is cleared.
								if (keepDownloads) {
									removeDownload = !owner.hasCachedFile(url);
								} 
								if (removeDownload) {
									owner.cacheService.setDownloaded(url, false);
									isChanged = true;
								}
							} 
							CacheItem.CacheState state = cacheItem.state;
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								// Auto-download skips items that are not downloadable and live
								// streams.
								if (item.isDownloadable() && !item.source.isLive()) {
									owner.cacheService.startDownload(item.url, false, false);
								} 
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A row still marked playing or streaming is reset unless it is
								// the current track of the list the service plays.
								if (!playingPlaylist || !isCurrentTrack) {
									owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									isChanged = true;
								} 
							} 
						} 

						if (playingPlaylist && isCurrentTrack) {
							if (owner.playerService.isPlaying()) {
								if (owner.playerService.isStreaming()) {
									owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									isChanged = true;
								} else {
									owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									isChanged = true;
								} 
							} else if (owner.playerService.isPaused()) {
								owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								isChanged = true;
							}
						} 
					} 
				} 
			} else { 
				int itemCount = owner.playlist.size();
				for (int i = 0; i < itemCount; i++) {
					if (isCancelled())
						break;
					AudioItem item = owner.playlist.getItem(i);
					if (item != null) {
						String url = item.url;
	
						if (owner.cacheService.contains(url)) {
							CacheItem cacheItem = owner.cacheService.getItem(url);
							if (cacheItem.downloaded) {
								boolean removeDownload = true;
								if (keepDownloads) {
									removeDownload = !owner.hasCachedFile(url);
								} 
								if (removeDownload) {
									owner.cacheService.setDownloaded(url, false);
									isChanged = true;
								}
							} 
						} 
					} 
				} 
			} 
			return new Boolean(isChanged);
		}

		@Override 
		protected final void onCancelled() {
		}

		@Override 
		protected final void onPostExecute(Object result) {
			Boolean isChanged = (Boolean)result;
			// A cancelled task or one that changed nothing does not redraw the list.
			if (!isCancelled() && isChanged && owner.recycler != null) {
				RecyclerView.Adapter adapter = owner.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} 
		} 
	} 

	/**
	 * -1 means not yet resolved; onCreate fills it once through AppUtils, and it is used for the
	 * app name in share text.
	 */
	int appNameResId = -1;
	private AudioService playerService;
	private AudioServiceReceiver stateReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Request code and row position of a ringtone, notification or alarm request that waits on a
	 * permission answer; -1 in either means none.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;
	private Toast toast = null;

	/**
	 * Both colours are replaced by applyThemeColor in onCreate and again when the toolbar swatch
	 * arrives.
	 */
	private int themeColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * The display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * The track-info fields are filled by the lookup callbacks, shown by onPrepareDialog for
	 * dialog 2, and saved in onSaveInstanceState so a recreated activity can show the dialog
	 * again.
	 */
	String trackAlbum;
	String trackArtist;
	private String statusText;
	String trackDescription;
	String trackShoutcast;
	String trackTitle;
	String trackYear;
	private int toolbarColor;

	/**
	 * True while the info dialog should be showing; its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * A URL compared by hasNewHtml; a live stream with this URL skips the online lookup. volatile
	 * makes a write from one thread visible to reads on another.
	 */
	volatile String lastBadUrl;
	/**
	 * Set when a configuration change retains state and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Scroll offset of the info dialog's description, restored when the dialog is prepared.
	 */
	int scrollY;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private View trackInfoView;
	private boolean pendingRefresh;
	/**
	 * playerBindRequested is set as soon as bindService is called and playerBound once the
	 * connection arrives. onStart checks both so it never binds twice, and onStop unbinds whenever
	 * either is set.
	 */
	private boolean playerBound = false;
	private boolean playerBindRequested = false;
	/**
	 * The item whose info is being fetched. When it survives a restart, onCreate loads the
	 * playlist with a zero max age.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * The refresh menu item whose expanded action view shows progress; null until the menu is
	 * created or when no refresh action is wanted.
	 */
	private MenuItem refreshItem;
	private boolean playlistExpandable;
	private CacheLoader cacheHolder;

	/**
	 * These views are looked up lazily; titleView and seekBar are cleared in onStop, and titleView
	 * also in playTrackAt, so they are found again later.
	 */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Options menu settings (set to true to enable/false to disable)
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * needRefreshAction keeps the refresh item in the menu. startProgressWhenReady records a
	 * progress request made before the menu existed, so onCreateOptionsMenu can show it.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;

	//--------------------------------------------------
	// Methods required for recycler view

	@Override
	public void onRowSelected(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a row's context menu. The group id names the action and the item id carries the row
	 * index, and onContextItemSelected decodes both. An invalid index leaves the menu empty. The
	 * info entry appears only for a real item, and the ringtone entry only on devices with
	 * telephony.
	 */
	@Override
	public void onRowContextMenu(ContextMenu menu, int selectedIndex) {
		String headerText = "";
		String menuTitle = "";
		int groupId = -1;
		int itemId = -1;
		int order = 0;
		if (this.playlist != null && this.playlist.isValidIndex(selectedIndex)) {
			AudioItem selectedItem = this.playlist.getItem(selectedIndex);
			boolean isValidItem = selectedItem != null;
			groupId = 6;
			itemId = selectedIndex;
			order = 0;
			if (isValidItem) {
				headerText = selectedItem.title;
				menuTitle = getString(R.string.audio_context_menu_track_info);
				menu.setHeaderTitle(headerText);
				menu.add(groupId, itemId, order, menuTitle);
			} else {
				headerText = getString(R.string.audio_context_menu_title);
				menu.setHeaderTitle(headerText);
			}

			groupId = 1;
			itemId = selectedIndex;
			order = 0;
			if (this.ringtoneMenuEnabled && hasCellularPhone()) {
				menuTitle = getString(R.string.audio_context_menu_ringtone);
				menu.add(groupId, itemId, order, menuTitle);
			}

			groupId = 2;
			itemId = selectedIndex;
			order = 0;
			if (this.notificationMenuEnabled) {
				menuTitle = getString(R.string.audio_context_menu_notification_sound);
				menu.add(groupId, itemId, order, menuTitle);
			}

			groupId = 3;
			itemId = selectedIndex;
			order = 0;
			if (this.alarmMenuEnabled) {
				menuTitle = getString(R.string.audio_context_menu_alarm_sound);
				menu.add(groupId, itemId, order, menuTitle);
			}
	
			groupId = 4;
			itemId = selectedIndex;
			order = 0;
			if (this.shareMenuEnabled) {
				menuTitle = getString(R.string.audio_context_menu_share);
				menu.add(groupId, itemId, order, menuTitle);
			}
		}
	}

	//--------------------------------------------------
	// Overridden methods

	@Override 
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266305_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override 
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override 
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override 
	protected boolean isParentReachable() {
		// Asks the shared checker whether a parent screen can be reached under the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override 
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the user
	 * granted it, the flow goes on to the storage permission with the saved code and row; if not,
	 * the pending request is dropped. Every result also reaches the superclass.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode,
		Intent resultData) {
		switch (requestCode) {
			case 50: 
				if (canWriteSettings()) { 
					if (pendingRequestCode != -1 && pendingPosition != -1) {
						requestStoragePermission(pendingRequestCode, pendingPosition);
					}
				} else {
					pendingRequestCode = -1;
					pendingPosition = -1;
				} 
				break; 
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override 
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes button clicks by view id; a null view falls through without doing anything.
	 */
	@Override 
	public void onClick(View view) {
		int selectedId = view != null ? view.getId() : 0;
		if (view == null) {
		} else if (selectedId == R.id.play) {
			if (playerService != null) {
				// Play hands the local list to the service and plays its current index, or index 0
				// without a list, with player type 0 as onStart uses.
				playerService.setPlaylist(playlist);
				playerService.errorCount = 0;
				Intent intent = new Intent(playerService.getPlayAction(), null,
					this, playerService.getClass());
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.selnoren.app97.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.selnoren.app97.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (selectedId == R.id.pause) {
			if (playerService != null) {
				Intent intent = new Intent(playerService.getPauseAction(), null,
					this, playerService.getClass());
				startService(intent);
			}
		} else if (selectedId == R.id.stop) {
			if (playerService != null) {
				Intent intent = new Intent(playerService.getStopAction(), null,
					this, playerService.getClass());
				startService(intent);
			}
		} else if (selectedId == R.id.prev) {
			// When the service plays this list, it steps back itself. Otherwise only the local
			// index moves and the rows redraw, and nothing starts playing.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(playerService.getPreviousAction(), null,
					this, playerService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} 
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (selectedId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(playerService.getNextAction(), null,
					this, playerService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} 
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (selectedId == R.id.indicator_shuffle) {
			// The toggle reads the stored mode, not the icon, so it stays correct even if the
			// indicator was not redrawn.
			Playlist.ShuffleMode mode = loadShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (selectedId == R.id.indicator_repeat) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			Playlist.RepeatMode mode = loadRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override 
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int groupId = item.getGroupId();
		int itemId = item.getItemId();
		// An item id of -1 carries no row, so the superclass handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		} else {
			handled = true;
		}
		// Groups 1 to 3 set a ringtone, notification or alarm sound, 4 shares, and 6 opens track
		// info. Groups 11 to 19 run cache and playback actions, and unknown groups go to the
		// superclass.
		switch (groupId) {
			case 1: 
				if (this.ringtoneMenuEnabled) {
					// Setting a sound needs write-settings access first; once granted, the storage
					// permission step follows and finally setItemAsSound.
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break; 
			case 2: 
				if (this.notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break; 
			case 3: 
				if (this.alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break; 
			case 4:
				if (this.shareMenuEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(itemId);
						if (selectedItem != null) {
							String message = buildListeningToText(selectedItem);
							if (message.length() == 0) {
								// When the item yields no text, the share says the user is
								// listening to the app itself.
								message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break; 
			case 6:
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(itemId);
					if (selectedItem != null) {
						// Only the item is stored here; onPrepareDialog for dialog 3 starts the
						// lookup that leads to the info dialog.
						trackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break; 
			case 11: 
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(itemId);
					if (selectedItem != null) {
						if (selectedItem.isDownloadable()) {
							if (!selectedItem.source.isLive()) {
								if (cacheService != null) {
									// The last argument matches the AUTOPLAY extra of the intent
									// fallback: true for this download-and-play group, false for
									// group 12.
									cacheService.startDownload(selectedItem.url, false, true);
								} else {
									// Without a bound cache service the download is requested by
									// intent; the application context is used for it.
									Intent cacheIntent = new Intent("com.selnoren.app97.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.selnoren.app97.extra.FROM_URI", selectedItem.url);
									cacheIntent.putExtra("com.selnoren.app97.extra.AUTOPLAY", true);
									this.startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} 
						} 
					} 
				} 
				break; 
			case 12: 
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(itemId);
					if (selectedItem != null) {
						if (selectedItem.isDownloadable()) {
							if (!selectedItem.source.isLive()) {
								if (cacheService != null) {
									cacheService.startDownload(selectedItem.url, false, false);
								} else {
									Intent cacheIntent = new Intent("com.selnoren.app97.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.selnoren.app97.extra.FROM_URI", selectedItem.url);
									cacheIntent.putExtra("com.selnoren.app97.extra.AUTOPLAY", false);
									this.startService(cacheIntent);
								}
							} 
						} 
					} 
				} 
				break; 
			case 13: 
				if (this.playlist != null && cacheService != null) {
					AudioItem selectedItem = this.playlist.getItem(itemId);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.url);
					} 
				} 
				break; 
			case 14: 
				// Groups 14 and 15 both play the chosen row.
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break; 
			case 15: 
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break; 
			case 16: 
				if (playerService != null && playlist != null) {
					// Pause and stop act only when the row is the current track of the list the
					// service plays; otherwise the entry does nothing.
					boolean isCurrentTrack = playlist.matches(playerService.getPlaylist())
						&& playlist.isCurrentTrack(itemId);
					if (isCurrentTrack) {
						playerService.errorCount = 0;
						playerService.setAutoPlay(false);
						Intent pauseIntent = new Intent(playerService.getPauseAction(), null,
							this, playerService.getClass());
						startService(pauseIntent);
					} 
				} 
				break; 
			case 17: 
				if (playerService != null && playlist != null) {
					boolean isCurrentTrack = playlist.matches(playerService.getPlaylist())
						&& playlist.isCurrentTrack(itemId);
					if (isCurrentTrack) {
						playerService.errorCount = 0;
						playerService.setAutoPlay(false);
						Intent stopIntent = new Intent(playerService.getStopAction(), null,
							this, playerService.getClass());
						startService(stopIntent);
					} 
				} 
				break; 
			case 18: 
				if (playerService != null && playlist != null) {
					boolean somethingChanged = false;
					boolean isCurrentTrack = playlist.matches(playerService.getPlaylist())
						&& playlist.isCurrentTrack(itemId);
					if (isCurrentTrack) {
						playerService.errorCount = 0;
						playerService.setAutoPlay(false);
						// For the playing track, restarting seeks to 0 and resets its cached
						// progress; any other row only has its cached progress reset, which needs
						// the cache service.
						playerService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUrl(itemId), 0);
						}
						somethingChanged = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUrl(itemId), 0);
							somethingChanged = true;
						} 
					} 
					if (somethingChanged) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} 
				} 
				break; 
			case 19: 
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(itemId);
					if (selectedItem != null) {
						if (cacheService != null) {
							// Deletes through the bound cache service when there is one, otherwise
							// by intent.
							cacheService.deleteItem(selectedItem.url);
						} else {
							Intent cacheIntent = new Intent("com.selnoren.app97.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.selnoren.app97.extra.FROM_URI", selectedItem.url);
							this.startService(cacheIntent);
						} 
					} 
				} 
				break;
			default:
				return super.onContextItemSelected(item);
		} 
		return handled;
	}

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio266305_activity_title);

		// The music controls are inflated into the stub; NO_ID as inflated id lets the inflated
		// layout keep its own id. If nothing is inflated, the stub is hidden.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recycler = (RecyclerView)findViewById(R.id.recycler);
		// The list's size does not depend on its content, so RecyclerView can skip relayouts when
		// rows change.
		this.recycler.setHasFixedSize(true); 
		this.layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(this.layoutManager);
		if (appNameResId == -1)
		appNameResId = AppUtils.getAppNameResId(this);
		boolean needInfo = false;
		// Restores the info dialog fields, the status title and the refresh-progress flags. A
		// saved trackInfoItem means a lookup was running, and needInfo then forces a fresh
		// playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				needInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} 
		pendingRefresh = false;
		// While the manager is idle, an expandable list is loaded through it; otherwise the list
		// is built straight from the resource arrays and shown.
		if (!Audio266305_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
				R.array.Audio266305_track_types, R.array.Audio266305_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A one-day limit is used unless an info dialog is being restored, in which case 0
				// is passed.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || needInfo) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist builds its list with the same id and class name.
				builder.id = "Audio266305/playlist_748481_633959_266305";
				builder = builder.withResources(this, R.array.Audio266305_track_files,
					R.array.Audio266305_track_titles,
					R.array.Audio266305_track_descriptions,
					R.array.Audio266305_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshList();
			} 
		} else {
			// While the manager is still busy, its result arrives through the receiver registered
			// in onStart. Only a fresh start recomputes the flags, and an ongoing expansion shows
			// progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio266305_track_types, R.array.Audio266305_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio266305_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		} 
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout parent = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.setupAds(this, parent);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		rotation = display.getRotation();

		// -1 makes applyThemeColor take the colour from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 is the track-info dialog. Its inflated view is kept so onPrepareDialog and
	 * onSaveInstanceState can reach its fields, and closing it either way clears showingTrackInfo.
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int type) {
		Dialog dialog = null;
		switch (type) {
			case 2: 
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;
			case 3: 
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override 
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default: 
				dialog = super.onCreateDialog(type);
		} 
		return dialog;
	}

	/**
	 * The share action is pinned to the toolbar when enabled. The refresh item is kept only when
	 * needed, and a progress request made before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			} 
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// The lookup task is cancelled and the service reference dropped; the service itself was
		// unbound in onStop.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		playerService = null;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Repeat entries act only when a playlist exists; shuffle entries always apply.
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.goto_current_track:
				// This entry only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (playerService != null) {
					Intent intent = new Intent(playerService.getStopAction(), null,
						this, playerService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so refreshList can restore it once the
				// expanded list arrives.
				this.savePosition();
				this.expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String message = "";
				// The service's now-playing text is preferred unless it is the no-track
				// placeholder, plus the item's URL when shareable. Without a loaded track, the
				// list's current item is described instead, and with nothing at all the app name
				// is shared.
				if (playerService != null && playerService.hasTrack()) {
					String trackTitle = playerService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track)))
					message = getString(R.string.listening_to, trackTitle);
					AudioItem selectedItem = playerService.getCurrentItem();
					if (selectedItem != null && selectedItem.hasShareableUrl()) {
						if (message.length() > 0)
							message += " ";
						message += selectedItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem selectedItem = playlist.getCurrentItem();
					message = buildListeningToText(selectedItem);
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;
		} 
		if (!handled) 
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override 
	protected void onPause() {
		super.onPause();
		// Saving here keeps the scroll position and player state current before the activity may
		// be stopped.
		savePosition();
		this.retainingConfig = false;
	}

	/**
	 * Runs on every showDialog. For dialog 2 it fills each section and hides its heading, rule and
	 * text when the value is empty. For dialog 3 it starts the metadata lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int type, Dialog dialog) {
		super.onPrepareDialog(type, dialog);
		switch (type) {
			case 2: 
				if (this.showingTrackInfo) {
					if (this.trackInfoView != null) {
						// Title
						TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							if (this.trackTitle != null && this.trackTitle.length() > 0) {
								titleText.setText(this.trackTitle);
							} else {
								titleText.setText(getString(R.string.track_has_no_title));
							}
						}
						
						// Artist
						View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
						if (this.trackArtist != null && this.trackArtist.length() > 0) {
							if (artistHeading != null)
								artistHeading.setVisibility(View.VISIBLE);
							if (artistLine != null)
								artistLine.setVisibility(View.VISIBLE);
							if (artistText != null) {
								artistText.setText(this.trackArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null)
								artistHeading.setVisibility(View.GONE);
							if (artistLine != null)
								artistLine.setVisibility(View.GONE);
							if (artistText != null)
								artistText.setVisibility(View.GONE);
						}
						
						// Album
						View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
						View albumLine = this.trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
						if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
							if (albumHeading != null)
								albumHeading.setVisibility(View.VISIBLE);
							if (albumLine != null)
								albumLine.setVisibility(View.VISIBLE);
							if (albumText != null) {
								albumText.setText(this.trackAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null)
								albumHeading.setVisibility(View.GONE);
							if (albumLine != null)
								albumLine.setVisibility(View.GONE);
							if (albumText != null)
								albumText.setVisibility(View.GONE);
						}

						// Year Created
						View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
						View yearLine = this.trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
						if (this.trackYear != null && this.trackYear.length() > 0) {
							if (yearHeading != null)
								yearHeading.setVisibility(View.VISIBLE);
							if (yearLine != null)
								yearLine.setVisibility(View.VISIBLE);
							if (yearText != null) {
								yearText.setText(this.trackYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null)
								yearHeading.setVisibility(View.GONE);
							if (yearLine != null)
								yearLine.setVisibility(View.GONE);
							if (yearText != null)
								yearText.setVisibility(View.GONE);
						}
	
						// Shoutcast info
						View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
	
						if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
							if (shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.VISIBLE);
							if (shoutcastLine != null)
								shoutcastLine.setVisibility(View.VISIBLE);
							if (shoutcastText != null) {
								shoutcastText.setText(this.trackShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.GONE);
							if (shoutcastLine != null)
								shoutcastLine.setVisibility(View.GONE);
							if (shoutcastText != null)
								shoutcastText.setVisibility(View.GONE);
						}

						// Description
						View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
	
						if (this.trackDescription != null && this.trackDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null)
								descriptionLine.setVisibility(View.VISIBLE);
							if (descriptionText != null) {
								descriptionText.setText(this.trackDescription);
								descriptionText.setVisibility(View.VISIBLE);
								// The scroll is posted so it runs after the new description has
								// been laid out; scrolling earlier would be clamped to the old
								// height.
								final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									scrollView.post(new Runnable() { 
										@Override
										public void run() { 
											scrollView.scrollTo(0, scrollY); 
										}
									});
								}
							}
						} else {
							if (descriptionHeading != null)
								descriptionHeading.setVisibility(View.GONE);
							if (descriptionLine != null)
								descriptionLine.setVisibility(View.GONE);
							if (descriptionText != null)
								descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: 
				AudioItem item = this.trackInfoItem;
				// Without an item no lookup starts; the posted toast reports the failure.
				if (item == null) {
					if (handler != null)
						handler.post(new CallbackNone(this));
					break;
				}
				boolean streamTrack = item.source.isLive();
				if (streamTrack) {
					// A live stream is queried online only when its URL differs from lastBadUrl.
					// Otherwise the dialog opens with empty stream info and skips the network
					// round trip.
					String url = item.url;
					boolean isNewUrl = hasNewHtml(url);
					if (isNewUrl) {
						this.trackInfoItem = item;
						Audio266305TrackInfoCallback onlineCallback = new Audio266305TrackInfoCallback(this, item);
						OnlineInfoTask onlineTask = new OnlineInfoTask(onlineCallback);
						trackInfoTask = onlineTask;
						onlineTask.execute(new String[] { url });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else { 
					// Non-live items read their tags, from the APK assets when bundled or from the
					// URL otherwise, and report to CallbackAsset.
					this.trackInfoItem = item;
					CallbackAsset metadataCallback = new CallbackAsset(this, item);
					boolean isAsset = item.isAsset();
					if (isAsset) {
						AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
						trackInfoTask = assetTask;
						AssetFileDescriptor fd = null;
						try {
							String trackUrl = item.url;
							// The asset path is the playlist folder plus the file name; for
							// example, folder "music" and "a.mp3" open "music/a.mp3". An empty
							// folder leaves the name as it is.
							String playlistFolder = playlist != null ? playlist.folder : "Audio266305";
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								trackUrl = playlistFolder + "/" + trackUrl;
							}
							fd = getAssets().openFd(trackUrl);
							assetTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							Handler handler = this.handler;
							if (handler != null)
								handler.post(new CallbackError(this, item));
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(metadataCallback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.url });
					}
				} 
				break;
		} 
	} 

	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens; an unknown repeat mode ticks OFF.
	 */
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem checkedItem;
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int menuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL 
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				checkedItem = shuffleMenu.findItem(menuId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			} 
		} 
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int menuId = 0;
				switch (repeatMode) {
					case OFF: menuId = R.id.repeat_mode_off; break;
					case ONE_TRACK: menuId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: menuId = R.id.repeat_mode_all; break;
					default: menuId = R.id.repeat_mode_off; break;
				}
				checkedItem = repeatMenu.findItem(menuId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			} 
		} 
		return super.onPrepareOptionsMenu(menu);
	}

	@Override 
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults) {
		// A denied or interrupted request, which has an empty grantResults array, sets nothing.
		// The pending fields are cleared in every case.
		switch (requestCode) {
			case 1: 
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingPosition holds the list position stored by requestStoragePermission,
					// not a RingtoneManager type. The sound type comes from the request code
					// instead.
					setItemAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: 
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break; 
			case 3: 
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break; 
			default: 
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break; 
		} 
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override 
	protected void onRestart() {
		super.onRestart();
		// Only an expandable list is refreshed on return. An EXPANDED status re-expands, SAVED
		// reloads with a one-day limit, and any other status changes nothing.
		if (this.playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio266305_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED)
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override 
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override 
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is going through a configuration change.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", this.lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live dialog's scroll offset is read here, since scrollY holds only the value from
		// when the dialog was last shown.
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					scrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", scrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override 
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackMode(this);
		// Binding once per start: the flags keep a pending bind from being repeated. The START
		// intent carries player type 0.
		if (!playerBound && !playerBindRequested) {
			playerBindRequested = true;
			Intent playerIntent = new Intent("com.selnoren.app97.audio.action.START", null, this,
				AudioService.class);
			playerIntent.putExtra("com.selnoren.app97.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		} 
		// The cache service is bound on every start and unbound on every stop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created only when none is registered, so repeated starts do not
		// register it twice.
		if (stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selnoren.app97.broadcast.STATE_CHANGED");
			filter.addAction("com.selnoren.app97.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selnoren.app97.broadcast.POSITION_CHANGED");
			filter.addAction("com.selnoren.app97.broadcast.TRACK_CHANGED");
			filter.addAction("com.selnoren.app97.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			if (stateReceiver != null) 
			registerReceiver(stateReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.selnoren.app97.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.selnoren.app97.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) 
			registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.selnoren.app97.Audio266305.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.selnoren.app97.Audio266305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.selnoren.app97.Audio266305.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.selnoren.app97.Audio266305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.selnoren.app97.Audio266305.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) 
			registerReceiver(playlistReceiver, playlistFilter);
		}
		// Refreshes the seek bar with whatever service is already bound; a fresh connection
		// refreshes it again in onServiceConnected.
		updateSeekBar();
	}

	@Override 
	protected void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding.
		if (this.playlistExpandable) {
			if (!Audio266305_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A requested bind is undone too, connected or not; unbinding resets both flags so onStart
		// binds again.
		if (playerBound || playerBindRequested) {
			unbindService(playerConnection);
			playerBound = false;
			playerBindRequested = false;
		}
		unbindService(cacheConnection); cacheBound = false; cacheService = null;
		if (stateReceiver != null) {
			unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached title and seek bar views are dropped so they are looked up again after
		// restart.
		titleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override 
	protected void onToolbarSwatchReady(int color, int tintColor) {
		// A colour of -1 leaves the controls' background unchanged; the tint is applied in any
		// case.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(tintColor);
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	//---------------------------------------------------------
	// Private methods

	private void applyThemeColor(int newColor) {
		// A colour of -1 reads the text colour of the toolbar theme. The inactive tint is derived
		// from that theme and the chosen colour. Transport controls, title and times get the main
		// colour, while shuffle and repeat start with the tint until their indicator methods
		// recolour them by mode.
		if (newColor == -1) {
			int toolbarTheme = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				android.content.res.Resources.Theme theme = ThemeAttributes.obtainTheme(this, toolbarTheme);
				this.themeColor = ThemeAttributes.getTextColor(theme);
			}
		} else {
			this.themeColor = newColor;
		}
		tintColor = themeColor;
		int tintToolbarTheme = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
		if (tintToolbarTheme != 0) {
			android.content.res.Resources.Theme theme = ThemeAttributes.obtainTheme(this, tintToolbarTheme);
			tintColor = ThemeAttributes.getInactiveColor(theme, themeColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(themeColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(themeColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(themeColor);
		}
	}

	/**
	 * Asks the manager to rebuild the list from the resource arrays and save it afterwards. An
	 * empty list with this activity's id and modes is placed in the manager's slot first, and the
	 * result returns as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.selnoren.app97.Audio266305.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio266305_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio266305/playlist_748481_633959_266305";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = this.getClass().getName();
		Audio266305_PlaylistManager.setCurrentPlaylist(builder
			.build());
		
		intent.putExtra("com.selnoren.app97.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266305_track_files);
		intent.putExtra("com.selnoren.app97.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266305_track_titles);
		intent.putExtra("com.selnoren.app97.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266305_track_descriptions);
		intent.putExtra("com.selnoren.app97.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266305_track_types);
		
		intent.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", "Audio266305_playlist.json");
		intent.putExtra("com.selnoren.app97.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress shows now, or is deferred until the menu exists.
		showRefreshItem();
	}

	/**
	 * Reads REPEAT_MODE from the shared audio preferences, defaulting to OFF; a stored name that
	 * is not a RepeatMode constant makes valueOf throw. The list, then the service, then OFF are
	 * used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.selnoren.app97.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (playerService != null) {
				mode = playerService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup for PLAYLIST_MODE with SEQUENTIAL as default; the fallbacks apply only when no
	 * preferences object is returned.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.selnoren.app97.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (playerService != null) {
				mode = playerService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * With no menu item yet, the request is remembered in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Looks the seek bar up again each time. It is enabled only while the service plays this list,
	 * with max set to the duration and progress to the position, or 0:00 when the position is -1.
	 * While playing, progressUpdater ticks every second, and drags by the user seek the player.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean playingPlaylist = playerService != null && isPlayingPlaylist();
			if (playingPlaylist) {
				seekBar.setEnabled(true);
				boolean isValidTrack = playerService.hasTrack();
				if (isValidTrack) {
					int duration = playerService.getDuration();
					seekBar.setMax(duration);
					if (titleView == null)
					setTrackTitle(playerService.getNowPlayingText());
					int position = playerService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setCurrentTimeText(timeText);
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = playerService.getDuration();
					if (duration != -1) {
						String timeText = TimeFormatter.format(duration);
						setTotalTimeText(timeText);
					} else {
						setTotalTimeText("0:00");
					}
					if (playerService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					seekBar.setProgress(0);
				} 
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
						// Only user drags seek, so progress set by code does not feed back into
						// the player.
						if (fromUser && playerService != null) {
							if (isPlayingPlaylist()) {
								playerService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						} 
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(playerService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			} 
		} 
	} 

	/**
	 * Updates the position once per second and reschedules itself only while the player is
	 * playing, so a pause ends the loop until updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override public void run() {
			if (playerService != null) {
				if (seekBar != null) {
					int position = playerService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setCurrentTimeText(timeText);
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (playerService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} 
			} 
		} 
	};

	/**
	 * True for any non-null URL other than lastBadUrl; a null URL counts as not new, so no online
	 * lookup starts for it.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * True only with a bound cache service, a non-empty URL and an existing file at the cache
	 * path.
	 */
	private boolean hasCachedFile(String url) {
		return cacheService != null && url != null && url.length() > 0
			&& new File(cacheService.getPath(url)).exists();
	}

	// Brings the service's playlist in line with a freshly loaded or expanded one
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds another version of the same list, the new list inherits the
		// current track. The service's index is kept when it still points at the item being
		// played; otherwise that item is found in the new list by item, then by URL. For example,
		// a track at index 4 that now sits at 2 moves the current index to 2. A service playing an
		// unrelated list is left alone.
		if (playerService != null && newPlaylist != null) {
			Playlist servicePlaylist = playerService.getPlaylist();
			if (servicePlaylist != null) {
				// The comparison state is reset before isEqualTo runs.
				Playlist.resetComparison();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), playerService.getCurrentItem())) {
						AudioItem item = playerService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(item.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list also takes over the player's state before it replaces the service's
				// list.
				newPlaylist.playerState = playerService.getPlayerState();
			}
			playerService.setPlaylist(newPlaylist);
			playerService.errorCount = 0;
		}
	}

	/**
	 * On connection, an empty service receives this activity's list. A service already on the same
	 * list has its instance adopted, so both share one playlist and adapter data, while a
	 * different list is left playing. The indicators are then redrawn from the stored modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			playerService = (AudioService)((ServiceBinder)binder).serviceRef
				.get();
			playerBound = true;
			
			updateSeekBar();
			AudioService.PlayerState state = playerService.getPlayerState();
			if (state == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && playerService != null) {
				Playlist servicePlaylist = playerService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					playerService.setPlaylist(playlist);
					playerService.errorCount = 0;
					playerService.setAutoPlay(false);
				} else {
					boolean samePlaylist = playlist.matches(servicePlaylist);
					if (samePlaylist) {
						playlist = servicePlaylist;
						playerService.errorCount = 0;
						playerService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				} 
			}
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		} 

		@Override
		public void onServiceDisconnected(ComponentName className) {
			playerBound = false;
		} 
	};

	/**
	 * Each run flips the current-time view between visible and invisible; blinkOn tracks which
	 * comes next.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override public void run() {
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Each connection asks the cache service for this activity's own cache file.
		@Override public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef
				.get();
			cacheBound = true;
			cacheService.requestCacheFile("Audio266305_cache.dat");
		} 

		@Override public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHolder = null;
		}
	};

	private boolean blinkOn = false;
	/**
	 * Created when the activity is constructed, so it belongs to the main thread and the callbacks
	 * posted to it change the dialogs there.
	 */
	private final Handler handler = new Handler();

}
