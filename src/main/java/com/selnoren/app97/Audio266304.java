/*
 * Shows one playlist of audio tracks with transport controls and drives playback through a bound
 * AudioService, caching through a bound AudioCacheService, and loading, saving and expanding of
 * the playlist through Audio266304_PlaylistManager. The services are bound and three broadcast
 * receivers registered in onStart and released in onStop, so each service call first checks its
 * reference for null. A playlist either comes straight from resource arrays or arrives later by a
 * manager broadcast; it then replaces the playlist field, is synced into the audio service and is
 * pushed to the RecyclerView adapter. Context-menu actions set a track as a system sound after the
 * write-settings and storage permission steps, share track text, or open a track-info dialog
 * filled by a background fetch. Shuffle and repeat modes live in a shared preferences file that
 * every mode query reads back.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Acts as its own click listener for the control buttons and as both row callbacks of
 * AudioListAdapter; refreshList passes this activity for all three adapter constructor roles.
 */
public class Audio266304 extends AndromoActivity
	implements View.OnClickListener,
	AudioListAdapter.OnRowSelectedListener,
	AudioListAdapter.OnRowContextMenuListener {

	private static boolean enabledByDefault = true;

	// For checking if we can reach the configured parent activity class.
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// The resource id of the app's name, used when sharing.
	int appNameResId = -1;


    /**
     * The views below are looked up lazily by their setters and then cached. Setting a field back
     * to null forces the next setter or updateSeekBar to look the view up again; playTrack and
     * onStop do this for trackTitleView.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
	/**
	 * Flipped by the blinker runnable each time it runs, so the current-time text alternates
	 * between visible and invisible while playback is paused.
	 */
	private boolean blinkOn = false;
    private TextView totalTimeView;

	/**
	 * True while the track-info dialog is open. Its OK button and cancel clear it; it is saved
	 * across recreation, and onCreate uses it to pick a zero playlist age.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info the waiting dialog is fetching; null when no fetch is pending. Saved under
	 * GettingTrackInfo, so a recreated waiting dialog can fetch again.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Url of the last live stream whose info lookup came back empty; isNewHtml refuses to fetch it
	 * again. It is volatile, so a write from the info callback is seen by other threads that read
	 * it.
	 */
	volatile String lastBadUrl;
	/**
	 * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * with the instance state and compared with the no_track string when playback stops.
	 */
	private String statusText;

    // The context menu item we're processing
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType, carries a set-as-sound request across the
     * write-settings screen and the permission dialogs. Type 1 is ringtone, 2 notification and 3
     * alarm: the same numbers serve as context-menu group ids and as permission request codes. -1
     * in either field means no request is pending.
     */
    private int pendingTrackIndex = -1;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills or starts.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int WAITING_FOR_TRACK_INFO_DIALOG = 3;

	// Request code used when asking for the write settings permission.
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	// Music controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private int swatchColor;
	/**
	 * Starts as STREAM and is replaced by the stored playback mode on each onStart.
	 */
	private PlaybackMode playerType = PlaybackMode.STREAM;

	/**
	 * One Toast reused by showToast, so a quick series of mode changes updates the text of the
	 * same toast instead of creating a new one each time.
	 */
	private Toast toast = null;

    /**
     * Tints for the controls, both replaced by applyThemeColors. Indicators for an enabled shuffle
     * or repeat mode use activeColor, disabled ones inactiveColor.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

	/**
	 * The refresh action whose action view serves as a progress indicator. It is null before the
	 * options menu exists and whenever the refresh action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when progress was requested before refreshItem existed; onCreateOptionsMenu replays the
	 * request once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh action in the options menu; it is set only when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist must be built by the playlist manager rather than read from the
	 * resource arrays. It gates reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * The first four are checked when the row menu is built and again when an entry is chosen;
	 * shareMenuEnabled decides whether the share action stays in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Each is non-null exactly while registered: onStart registers a receiver only when its field
	 * is null, and onStop unregisters and nulls it, so the two calls stay paired.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The list shown by the adapter. A manager broadcast can replace it, and so can the service's
	 * own list when that matches, so code reads the field each time rather than holding on to the
	 * object.
	 */
	private Playlist playlist;
	/**
	 * Set when the player service connects and cleared only in onDestroy; every use checks it for
	 * null.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects and cleared in onStop. While it is null, the download
	 * and delete actions fall back to starting the service with an intent.
	 */
	private AudioCacheService cacheService;
    private CacheStore pendingCache;

    /**
     * serviceBound becomes true in onServiceConnected, and serviceBinding is set whenever
     * bindService is called. onStart binds only when neither flag is set, playTrack whenever
     * serviceBound is false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared in onPause.
	 */
	private boolean retaining;
	/**
	 * When true, the next refreshList with a bound service, or the next player connection, starts
	 * track 0; onCreate sets it to false.
	 */
	private boolean resumePending;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread; the info
     * callbacks post their dialog and toast work through it.
     */
    private final Handler handler = new Handler();
	private int rotation = -1;

    /**
     * onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

	/**
	 * Stores the first fully visible row, the player state name and the current track index in
	 * this activity's private preferences; refreshList later scrolls back to listIndex. Nothing is
	 * saved before the layout manager exists. It runs from onPause and before a refresh.
	 */
	private void savePlaybackState() {

		if (layoutManager != null) {
			int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, so the list restarts from the top.
			if(idx == RecyclerView.NO_POSITION) idx = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", idx);
					if(playlist != null) {
						// Player state and current track are stored only when a playlist exists;
						// listIndex is stored either way.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously before returning, so the values are stored by
					// the time onPause or the refresh goes on.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and otherwise hands it the current playlist, then scrolls
	 * to the saved row. With a pending resume and a known service it starts track 0 only when the
	 * service is stopped, or paused on a different list; a service paused on this same list keeps
	 * its paused track.
	 */
	private void refreshList() {

		if (recycler != null) {
		    if(recycler.getAdapter() == null) {
		    	recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266304));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Row 0 is used when no position was saved.
                int idx = prefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(idx);
                }
            }

			if (resumePending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                // Cleared whether or not a track was started, so the resume is tried only once.
                resumePending = false;
            }
		}
	}

	/**
	 * The three text setters share one pattern: look the view up once, cache it, and skip the
	 * update silently when the layout has no such view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded before the view check, so the title survives in saved state even when
	 * the view is absent.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to the localized name that setAsSound puts into its error
	 * messages; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String soundTypeName;

		switch (type) {
			case RingtoneManager.TYPE_ALARM: {
				soundTypeName = getString(R.string.alarm_sound); break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				soundTypeName = getString(R.string.notification_sound); break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				soundTypeName = getString(R.string.ringtone); break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return soundTypeName;
	}

    /**
	 * Checks whether we have permission to write settings.
	 *
	 * @return true if we have the WRITE_SETTINGS permission, otherwise false.
	 */
	private boolean canWriteSettings() {
		boolean writeSettings = true;

		// Settings.System.canWrite exists only from API 23, so on older releases the check is
		// skipped and writing counts as allowed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeSettings = Settings.System.canWrite(this);
		}

		return writeSettings;
	}

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE, so a missing
     * manager still counts as a phone. Both the ringtone menu entry and the ringtone path in
     * setAsSound depend on this.
     */
    private boolean hasTelephony() {

        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

	/**
	 * Shows progress by expanding the refresh action view. Before the options menu exists there is
	 * no item yet, so the request is parked in progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

    /**
     * Also clears a parked request, so progress asked for before the menu existed is not shown
     * later.
     */
    private void hideRefreshProgress() {

        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

	/**
	 * Records the request, then takes one of three paths. With storage permission held it calls
	 * setAsSound at once and clears the pending fields. Without it, the system is asked directly
	 * or, when a rationale should be shown, only after the user confirms a dialog. The request
	 * code is the sound type, which onRequestPermissionsResult maps back, reading the track from
	 * pendingTrackIndex.
	 */
	private void handleStoragePermission(final int type, final int trackIndex) {

		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionStatus != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored pendingPermissionType goes out as the request code;
								// onRequestPermissionsResult turns it back into a sound type.
								ActivityCompat.requestPermissions(Audio266304.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							// Cancel, and any button other than OK, abandons the request.
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
					}
				};

				// Dismissal by back or by touching outside abandons the request the same way as
				// Cancel.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// Permission is already held, so the request completes here. Example: type 2 for track
			// 5 calls setAsSound(5, TYPE_NOTIFICATION).
			switch(type) {
				case 1: setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}

			// Cleared after the direct call, matching what onRequestPermissionsResult does at the
			// end of the asynchronous path.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same listener serves OK and Cancel; it tells them apart by the button value it receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(Audio266304.this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the request and asks the user to allow writing system settings. On OK it opens the
	 * system write-settings screen for this package with WRITE_SETTINGS_REQUEST_CODE;
	 * onActivityResult then rechecks the permission and continues into handleStoragePermission
	 * with the stored type and track.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {

		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Get permission to write settings from the OS.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.selnoren.app97"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {

				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * gives an item and that the item is not a live stream. If all pass it starts
	 * SetRingtoneService with the item, the playlist folder and the sound type. A ringtone on a
	 * device without telephony is refused with an informational message instead.
	 */
	private void setAsSound(int index, int soundType) {

		boolean error = true;
		String errorMessage = null;

		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {

			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.source.isLive()) {
						errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
					}
					else {
						boolean execute = true;

						// Only the ringtone type needs telephony; notification and alarm sounds
						// still go ahead on such a device.
						if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
							execute = false;
							error = false;
							errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
						}

						if (execute) {
							Intent intent = new Intent(Audio266304.this, SetRingtoneService.class);
							intent.putExtra("com.selnoren.app97.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.selnoren.app97.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.selnoren.app97.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
							error = false; // Statuses will be received via broadcasts.
						}
					}
				}
				else {
					errorMessage = getString(R.string.error_could_not_get_selected_item);
				}
			}
			else {
				errorMessage = getString(R.string.error_no_playlist);
			}
		}
		else {
			errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
		}

		// Every path that leaves error true also sets errorMessage. error is false only after a
		// successful start, where no message is set, or for the telephony notice, whose message
		// the second branch shows.
		if (error) {
			Toast.makeText(Audio266304.this, errorMessage, Toast.LENGTH_LONG).show();
		}
		else if(errorMessage != null) {
			Toast.makeText(Audio266304.this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
	public void onRowSelected(int position) {
		if (position >= 0) {
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the row menu. Each entry's group id encodes the action and its item id is the row
	 * index, the pair onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification,
	 * 3 alarm, 4 share. A missing playlist or invalid index leaves the menu empty, and the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public void onRowContextMenu(ContextMenu menu, int index) {

		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					// Track info is offered only when the row has an item; the sound and share
					// entries are added either way.
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Reads the row index from the item id and the action from the group id. Groups 11 to 19 act
	 * on the cache and on playback, while groups 1 to 6 match the entries of onRowContextMenu. An
	 * item id of -1 or an unknown group goes to super, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		int index = item.getItemId();

		if (index != -1) {
			int menuAction = item.getGroupId();

			switch (menuAction) {

				// Cancels a running download of this row's url; with no bound cache service
				// nothing happens.
				case 13: {

                    if(playlist != null && Audio266304.this.cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            Audio266304.this.cacheService.cancelDownload(audioItem.url);
                        }
                    }
					break;
				}

				// Downloads without autoplay. Live streams and items that are not downloadable are
				// skipped. With the cache service bound the call is direct; otherwise a DOWNLOAD
				// intent starts the service, and its AUTOPLAY extra matches the third
				// startDownload argument.
				case 12: {

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (Audio266304.this.cacheService != null) {
                                Audio266304.this.cacheService.startDownload(audioItem.url, false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.selnoren.app97.AudioCache.action.DOWNLOAD",
                                        null, Audio266304.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selnoren.app97.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.selnoren.app97.extra.AUTOPLAY", false);
                                Audio266304.this.startService(downloadIntent);
                            }
                        }
                    }
					break;
				}

                // Same as group 12, with autoplay set to true.
                case 11: {

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (Audio266304.this.cacheService != null) {
                                Audio266304.this.cacheService.startDownload(audioItem.url, false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.selnoren.app97.AudioCache.action.DOWNLOAD",
                                        null, Audio266304.this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selnoren.app97.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.selnoren.app97.extra.AUTOPLAY", true);
                                Audio266304.this.startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the row through playTrack.
                case 14: {

                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 15: {

                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // Acts only when the service holds this playlist and the row is its current track;
                // any other row is ignored. errorCount is reset and autoplay turned off before the
                // pause action is sent as an intent to the service's class.
                case 16: { // Pause

					if(audioService != null && playlist != null) {
						if(playlist.matches(audioService.getPlaylist())) {
							if(playlist.isCurrentTrack(index)) {
								audioService.errorCount = 0;
								audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}

					break;
				}

				// Same checks as pause, then sends the stop action.
				case 17: { // Stop

					if(audioService != null && playlist != null) {
						if(playlist.matches(audioService.getPlaylist())) {
							if(playlist.isCurrentTrack(index)) {
								audioService.errorCount = 0;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}

					break;
				}

				// When the row is the service's current track, playback seeks to 0 and its cached
				// progress is reset too. For any other row only the cached progress is reset, and
				// only with a bound cache service. The list is redrawn whenever either happened,
				// so the rows reflect the new state.
				case 18: { // Restart

					if(audioService != null && playlist != null) {
                        boolean started = false;
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(index)) {
							audioService.errorCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.setProgress(playlist.getItemUrl(index), 0);
                            }
                            started = true;
						}
                        else if(cacheService != null) {
                            cacheService.setProgress(playlist.getItemUrl(index), 0);
                            started = true;
                        }

                        if(started) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
					}

					break;
				}

				// Deletes the row's cached file, directly with a bound cache service or through a
				// DELETE intent otherwise.
				case 19: { // Delete from cache

                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (Audio266304.this.cacheService != null) {
                                Audio266304.this.cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.selnoren.app97.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.selnoren.app97.extra.FROM_URI", audioItem.url);
                                Audio266304.this.startService(deleteIntent);
                            }
                        }
                    }
					break;
				}

                // Live and non-live items take the same path here: remember the item and show the
                // waiting dialog. onPrepareDialog then picks the fetch by item.source.isLive().
                case 6: { // Show track info
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioItem.source.isLive()) {
                                pendingInfoItem = audioItem;
                                showDialog(WAITING_FOR_TRACK_INFO_DIALOG);
                            }
                            else {
                                pendingInfoItem = audioItem;
                                showDialog(WAITING_FOR_TRACK_INFO_DIALOG);
                            }
                        }
                    }
                    break;
                }

				// Shares describeItem's text for the row, or the listening_to text with the app
				// name when the item yields nothing, as plain text through ACTION_SEND. A missing
				// playlist or item shows a toast instead.
				case 4: { // Share

					if(shareEnabled) {
						Intent sendIntent = null;

						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if(audioItem != null) {
								String text = describeItem(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
								}

								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}

				// Groups 3, 2 and 1 share one flow: if system settings can be written, go on to
				// the storage permission step, otherwise ask for write-settings access first. The
				// group number travels along as the sound type.
				case 3: { // Alarm sound

					if (alarmEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(3, index);
						}
						else {
							requestWriteSettingsPermission(3, index);
						}
					}

					break;
				}

				case 2: { // Notification sound

					if (notificationEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission(2, index);
						}
						else {
							requestWriteSettingsPermission(2, index);
						}
					}

					break;
				}

				case 1: { // Ringtone sound

					if (ringtoneEnabled) {
						if (canWriteSettings()) {
                            handleStoragePermission(1, index);
						}
						else {
							requestWriteSettingsPermission(1, index);
						}
					}

					break;
				}

				// Returns directly, so unknown groups skip the result = true after the switch.
				default: {
					return super.onContextItemSelected(item);
				}
			}

			result = true;
		}
		else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

    /**
     * Builds "title (album, artist, year)" with missing parts skipped, then appends the uri if it
     * is shareable. For example, title "Intro", album "Live" and artist "Band" give "Intro (Live,
     * Band)". A non-empty result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {

        String text = "";

        if (item != null) {
            String remoteTitle = item.title;
            // With a title the text is built from the metadata; without one the url alone is used,
            // if there is one. A null item gives the empty string.
            if (remoteTitle != null && remoteTitle.length() > 0) {
                text = remoteTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                boolean haveAnyData = haveAlbum || haveArtist || haveYear;

                // Parts are joined with ", " in the order album, artist, year, skipping empty
                // ones. Example: title "Intro" with only album "Live" gives "Intro (Live)".
                if (haveAnyData) {
                    text += " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " + artist;
                        }

                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        text += artist;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        text += year;
                    }

                    text += ")";
                }

                // A shareable url follows after one space: "Intro (Live)" and url u give "Intro
                // (Live) u".
                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        // Empty stays empty, so callers can detect it and fall back to the app name.
        return text.length() == 0 ? text : getString(R.string.listening_to, text);
    }

	/**
	 * Makes index the playlist's current track. Then, when the adapter has an item at that index
	 * and the service is known, it hands the service this playlist, resets errorCount, turns
	 * autoplay off and sends the play action with TRACK_INDEX. Without a bound connection it binds
	 * with the same intent; with one it refreshes the seek bar at once. recycler must already be
	 * set by onCreate.
	 */
	private void playTrack(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapter = recycler.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			// The item comes from the adapter, which refreshList gives the same playlist.
			item = ((AudioListAdapter)adapter).getItem(index);
		}

		if(item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;

			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.selnoren.app97.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Dropping the cached title view makes the next updateSeekBar reload the now-playing
			// text.
			trackTitleView = null;

            if(!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
		}
	}

	/**
	 * Returns "audio_event": the lower-cased "Audio" followed by "_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Clears the fetch state at once, then posts the UI work through handler, so the dialog calls
	 * run on its thread whichever thread the callback uses. The title gets the stream's current
	 * song after a blank line, and status, listener counts and bitrate go into the shoutcast text.
	 * Artist, album and year are blanked and the scroll reset before TRACK_INFO_DIALOG is shown;
	 * onPrepareDialog fills it from these fields.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

		infoTask = null;
		pendingInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);

                    String spacer = "";

                    // The shared empty instance, compared by identity, is treated the same as no
                    // info: only the item's own title is shown.
                    if (info != null && info != ShoutcastInfo.empty()) {

                        String newline = System.getProperty("line.separator");

                        // Example: item title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            spacer = newline + newline;
                            trackInfoTitle = item.title + spacer + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String scStatus = "";
                        // Any non-zero status counts as online.
                        if (info.status != 0) {
                            scStatus = getString(R.string.metadata_status_online);
                        } else {
                            scStatus = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = scStatus + newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.url);
                }
            });
        }
	}

    /**
     * The running info fetch, if any; it is cancelled when the waiting dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Texts shown by the track-info dialog. onPrepareDialog hides each section whose text is null
     * or empty, and all six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    // Audio266304TrackMetadataCallback calls these three around filling the track-info fields from
    // a tag lookup.
    void cancelGetTrackInfoTask() {
        // Dropping pendingInfoItem as well means onSaveInstanceState no longer stores it as
        // GettingTrackInfo.
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        infoTask = null;
        pendingInfoItem = null;
    }

    void logTrackInfo() {
        android.util.Log.d("Audio266304", "Track info: " + trackInfoTitle + " / " + trackInfoArtist + " / " + trackInfoAlbum + " / " + trackInfoYear);
    }

    void clearTrackInfo() {
        // A newly fetched dialog starts at the top, as in showTrackInfo.
        trackInfoScrollY = 0;
    }

    /**
     * True only for a non-null url that differs from lastBadUrl. Example: after "s1" came back
     * empty, "s1" gives false and "s2" gives true; a null url is never fetched.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * True only with a bound cache service, a non-empty url and an existing file at the path the
     * cache service gives for that url.
     */
    private boolean cachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track if it plays the same list.
    private void syncServicePlaylist(Playlist playlist) {

        // With no service or no list nothing happens. If the service has no list yet, the given
        // one is handed over unchanged.
        if (audioService != null && playlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {

                Playlist.resetComparison();
                // When the service list equals the activity's list, no index work is needed; only
                // the player state is copied further down.
                if (!audioServicePlaylist.isEqualTo(this.playlist)) {

                    // A service list for a different playlist is left in place, and nothing is
                    // handed over.
                    if (!audioServicePlaylist.matches(playlist)) {
                        return;
                    }

                    int currentIndex = audioServicePlaylist.getCurrentIndex();

                    // The service list's index is kept when it still points at the service's
                    // current item. Otherwise that item is looked up in the new list, first as an
                    // item and then by url; the result is applied only if playlist.isValidIndex
                    // accepts it.
                    if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // Copied whenever the service had a list, so the new list reports the service's
                // real player state.
                playlist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

	/**
	 * Sets up the controls, the list and its layout manager, restores saved state, then either
	 * builds the playlist from resources or leaves loading or expanding to the playlist manager,
	 * whose result arrives by broadcast. Binding and receivers are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio266304_activity_title);

		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID keeps the id of the inflated layout's root.
			// onToolbarSwatchReady looks that root up as R.id.music_controls.
			controls.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden instead.
			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// Attach the buttons that always appear in the same place
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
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

		recycler = (RecyclerView)findViewById(R.id.recycler);
		// The list's own size does not depend on its contents, which lets RecyclerView skip a full
		// relayout when items change.
		recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

		// Looked up once and kept for the activity's life; the share texts use it for the app
		// name.
		if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
		}

		// Set when a saved fetch was in progress; together with showingTrackInfo it selects a zero
		// max age.
		boolean getTrackInfoTaskPending = false;

		if (savedInstanceState != null) {

			// The keys read here are the ones onSaveInstanceState writes.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingInfoItem != null) {
				getTrackInfoTaskPending = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        // A resume is never carried over from earlier state.
        resumePending = false;

		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no load or build is started here.
		if(!Audio266304_PlaylistManager.isLoadingOrExpanding(this)) {

            // Find out if the playlist needs to be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266304_track_types, R.array.Audio266304_track_files);

            // If so, show the refresh action and load the playlist.
            if(playlistExpandable) {
                needRefreshAction = true;

                // Use a zero age while track info is shown or being fetched.
                long maxAge = showingTrackInfo || getTrackInfoTaskPending ? 0 : 24 * 60 * 60 * 1000;
                // maxAge is either 0 or 24 × 60 × 60 × 1000 = 86,400,000 ms, the same value as the
                // DateUtils.DAY_IN_MILLIS that onRestart uses.
                loadPlaylist(maxAge);
            }
            else {
                // A fixed list needs no manager: it is built from the four resource arrays with
                // the stored modes and shown at once. The id is the same one expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio266304/playlist_748481_633959_266304";
                Playlist.PlaylistBuilder loaded = builder.withResources(this, R.array.Audio266304_track_files,
                        R.array.Audio266304_track_titles, R.array.Audio266304_track_descriptions,
                        R.array.Audio266304_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = getClass().getName();
                playlist = loaded.build();

                refreshList();
            }
		}
		else {
			// A fresh creation has no saved flags, so they are computed here; after recreation the
			// restored values stand.
			if(savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
						R.array.Audio266304_track_types, R.array.Audio266304_track_files);
			}

			// An expand already running shows progress now; the EXPANDED or ERROR broadcast hides
			// it.
			if(Audio266304_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys control the media stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display;
		if((display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()) != null) {
			rotation = display.getRotation();
		}

        // 0xFFFFFFFF is the int -1, so applyThemeColors takes its theme branch and reads the text
        // color from the toolbar theme rather than using white.
        applyThemeColors(0xFFFFFFFF);
	}

	/**
	 * Builds the two managed dialogs; other ids go to super. The info dialog's OK button and its
	 * cancel both clear showingTrackInfo, so later saves and prepares treat it as closed.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progress = null;

		switch (id) {

            case TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView because onPrepareDialog fills this view each time the
                // dialog shows and onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

			case Audio266304.WAITING_FOR_TRACK_INFO_DIALOG: { // Getting track info

				progress = new ProgressDialog(this); dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				// Cancelling the progress dialog stops the fetch and removes the dialog only when
				// a task exists; with no task the dialog simply closes.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);
                        }
                    }
                });
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Stops a running info fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();

		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		audioService = null;
	}

    /**
     * Share is either pinned as an always-shown action with its icon or removed. The refresh
     * action stays only when needRefreshAction is set, and a progress request parked before the
     * menu existed is replayed now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(progressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	/**
	 * result records whether an action was handled here; anything not handled also goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {

			// This entry only ever shows a no_current_track toast.
			case R.id.goto_current_track: {

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				result = true;
				break;
			}

			case R.id.share: {

				String text = "";

				// Check if the service has a track
				if (audioService != null && audioService.hasTrack()) {

					String trackTitle =  audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0) {
						// The service's no_track text is never shared as a title; only its
						// shareable url can still be added.
						if (! trackTitle.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, trackTitle);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasShareableUrl()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += currentItem.url;
						}
					}
				}

				// If not, then use the selected item.
				else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = describeItem(playlist.getCurrentItem());
					}
				}

				// If we didn't find anything to share, share the app.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);

				result = true;
				break;
			}

			// Repeat modes need a playlist; without one, result stays false and super sees the
			// item.
			case R.id.repeat_mode_off: {
                if(this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
				break;
			}

			case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
				break;
			}

			case R.id.repeat_mode_all: {
                if(this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
				break;
			}

			// The shuffle cases apply the mode but leave result false, so
			// super.onOptionsItemSelected also receives these items.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			// The stop entry counts as handled even when no service is known.
			case R.id.stop: {
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
						audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			}

            // Saves the scroll position and track first, then asks the manager to rebuild the
            // list; progress stays until the EXPANDED or ERROR_EXPANDING broadcast.
            case R.id.refresh: {

                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            }
		}

		return result || super.onOptionsItemSelected(item);
	}

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {

        if(text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on the activity's list, shuffling it for SHUFFLE, then on the service's list,
     * which is shuffled only when there is no activity list or hasSameOrder reports a different
     * order. The indicator is redrawn and the mode stored under PLAYLIST_MODE, which
     * getShuffleMode reads, so the preference decides later queries. A non-empty text is shown as
     * a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if(Audio266304.this.playlist != null) {
            Audio266304.this.playlist.shuffleMode = mode;

            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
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

        if(text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: service, activity list, indicator, then the
     * REPEAT_MODE preference that getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {

        if(audioService != null){
            audioService.setRepeatMode(mode);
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

        if(text != null && text.length() > 0) {
            showToast(text);
        }
    }

	/**
	 * Saves the scroll position and track each time the activity leaves the foreground and resets
	 * the retaining mark.
	 */
	@Override
	protected void onPause() {

		super.onPause();
        savePlaybackState();
		retaining = false;

	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu smenu = shuffleItem.getSubMenu();
			if (smenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				int idToCheck = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem itemToCheck = smenu.findItem(idToCheck);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu smenu = repeatItem.getSubMenu();
			if (smenu != null) {

                Playlist.RepeatMode mode = getRepeatMode();
				int idToCheck;
				// default shares the OFF case, so an unexpected mode checks the Off entry.
				switch(mode) {
					default:
					case OFF: {
						idToCheck = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						idToCheck = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						idToCheck = R.id.repeat_mode_all;
						break;
					}
				}

				MenuItem itemToCheck = smenu.findItem(idToCheck);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types from handleStoragePermission, and the track
	 * comes from pendingTrackIndex. An empty grantResults counts as denied. The pending fields are
	 * cleared after every result, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch(requestCode) {
			case 1: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only the return from the write-settings screen is handled here. Permission is judged by
	 * canWriteSettings rather than by resultCode: with permission and a pending request the flow
	 * continues to the storage step, and without permission the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if(canWriteSettings()) {
				if(pendingPermissionType != -1 && pendingTrackIndex != -1) {
					// Settings may now be written; continue with the storage permission check.
					handleStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it writes the stored texts,
	 * hiding the heading, rule and text of each empty section, and restores the description
	 * scroll. For the waiting dialog it starts the fetch that suits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if(id == TRACK_INFO_DIALOG) {

			if(showingTrackInfo && trackInfoView != null) {

				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {

					// An empty title falls back to track_has_no_title instead of being hidden.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					}
					else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);

				// Artist, album, year, shoutcast and description each follow this pattern:
				// heading, rule and text visible when there is content, all three gone otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {

					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {

					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {

					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {

					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {

					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the view has laid out its new
							// text.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {

					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
		}
		else if(id == Audio266304.WAITING_FOR_TRACK_INFO_DIALOG) {

			// The item comes from pendingInfoItem, set by the track-info menu action or restored
			// from saved state.
			final AudioItem item = pendingInfoItem;
			if(item != null) {
				if (item.source.isLive()) {
                    // A stream whose last fetch failed, recorded in lastBadUrl, is not fetched
                    // again. Its dialog shows empty info straight away.
                    if(isNewHtml(item.url)) {

                        pendingInfoItem = item;

                        OnlineInfoTask.Callback listener = new OnlineInfoTask.Callback() {
                            @Override
                            public void onError(String streamUrl, int errorType) {
                            }
                            @Override
                            public void onInfo(ShoutcastInfo result) {

                                // A non-empty result clears the bad-url mark; an empty one records
                                // this url, so isNewHtml skips it next time. Either way the dialog
                                // is shown.
                                if (result != ShoutcastInfo.empty()) {
                                    lastBadUrl = null;
                                    showTrackInfo(item, result);
                                }
                                else {
                                    lastBadUrl = item.url;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            }
                        };

                        OnlineInfoTask onlineTask = new OnlineInfoTask(listener);
                        infoTask = onlineTask;
                        onlineTask.execute(new String[]{item.url});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
				}
				else {

					pendingInfoItem = item;

					// A non-null result goes to Audio266304TrackMetadataCallback, which fills the
					// track-info fields; null clears the fetch state and posts removal of the
					// waiting dialog with a toast.
					TrackMetadataListener listener = new TrackMetadataListener() {
						@Override
						public void onMetadataLoaded(TrackMetadata result) {

							if(result != null) {
								new Audio266304TrackMetadataCallback(Audio266304.this, item).onMetadataLoaded(result);
							}
							else {
								infoTask = null;
								pendingInfoItem = null;

								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {

											removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);

											Toast.makeText(Audio266304.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
												.show();
										}
									});
								}
							}
						}
					};

                    // Bundled assets are read through a file descriptor; anything else is fetched
                    // from its url.
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try {
                            String assetPath = item.url;

                            // The asset path is prefixed with the playlist folder, or with
                            // "Audio266304" when there is no playlist; a null or empty folder adds
                            // nothing. Example: folder "Audio266304" and url "a.mp3" give
                            // "Audio266304/a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : "Audio266304";
                            if(assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException exc) {
                            // A missing asset clears the fetch state and, through the handler,
                            // removes the waiting dialog and shows track_asset_is_missing.
                            exc.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(WAITING_FOR_TRACK_INFO_DIALOG);
                                        Toast.makeText(Audio266304.this, R.string.track_asset_is_missing, Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    }
				}
			}
			else {
				// With no pending item there is nothing to fetch, so only a toast is posted.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Audio266304.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
								.show();
						}
					});
				}
			}
		}
	}

	/**
	 * Only an expandable playlist is refreshed here: status EXPANDED runs a new expand and status
	 * SAVED reloads the saved file.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		if(playlistExpandable) {

			AdHelper.resume();

			PlaylistStatus status = Audio266304_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
                // One day, the same age onCreate uses when no track info is involved.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
        super.onResume();
    }

	/**
	 * Marks that an instance is being handed over across recreation; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the same keys onCreate reads; the pending item is written only when present.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the info dialog shows;
		// otherwise the key is left out and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the playback mode, binds the player and cache services, registers the three receivers
	 * and refreshes the seek bar; onStop undoes each step.
	 */
	@Override
	protected void onStart() {

		super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // Skipped while a bind is done or in progress, for example one that playTrack started.
        if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.selnoren.app97.audio.action.START", null, this, AudioService.class);
			// The intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
			// service if it is not running.
			startIntent.putExtra("com.selnoren.app97.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// Bound on every start and unbound on every stop, so the calls pair up.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // The filter lists the player broadcasts that AudioServiceReceiver handles, and only while
        // the service holds this playlist.
        if(audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.selnoren.app97.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.selnoren.app97.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.selnoren.app97.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.selnoren.app97.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.selnoren.app97.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.selnoren.app97.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.selnoren.app97.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

		if(playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.selnoren.app97.Audio266304.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.selnoren.app97.Audio266304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.selnoren.app97.Audio266304.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.selnoren.app97.Audio266304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.selnoren.app97.Audio266304.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

        updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers, drops cached views and hides
	 * progress.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if(playlistExpandable) {
			if(!Audio266304_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

        // Stopped here because its background loop reads cacheService, which is cleared further
        // down.
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		// A bind still waiting for its connection is undone too. Binding flags are reset together,
		// so onStart binds again.
		if(serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;

		if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

		if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// With seekBar null, progressUpdater stops drawing and stops reposting itself;
		// updateSeekBar in onStart finds the views again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Asks the manager service to load the playlist from its json file, passing maxStatusAge in
	 * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * starts an expand.
	 */
	private void loadPlaylist(long maxStatusAge) {

		Intent load = new Intent("com.selnoren.app97.Audio266304.PlaylistManager.action.LOAD", null, this,
				Audio266304_PlaylistManager.class);
		load.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", "Audio266304_playlist.json");
		load.putExtra("com.selnoren.app97.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStatusAge);
		startService(load);
	}

	/**
	 * The playlist travels through the manager's static setCurrentPlaylist, set before the service
	 * starts; the intent itself carries only the file name.
	 */
	private void savePlaylist() {

		Intent save = new Intent("com.selnoren.app97.Audio266304.PlaylistManager.action.SAVE", null, this,
				Audio266304_PlaylistManager.class);
		save.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", "Audio266304_playlist.json");
		Audio266304_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	/**
	 * Seeds the manager with an empty playlist that has the fixed id and current modes, passes the
	 * resource array ids to expand from and asks for a save afterwards. Progress shows until the
	 * EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.selnoren.app97.Audio266304.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio266304_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio266304/playlist_748481_633959_266304";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio266304_PlaylistManager.setCurrentPlaylist(builder.build());
		expand.putExtra("com.selnoren.app97.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266304_track_files);
	    expand.putExtra("com.selnoren.app97.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266304_track_titles);
	    expand.putExtra("com.selnoren.app97.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	        R.array.Audio266304_track_descriptions);
	    expand.putExtra("com.selnoren.app97.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266304_track_types);
	    expand.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", "Audio266304_playlist.json");
		expand.putExtra("com.selnoren.app97.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		showRefreshProgress();
	}

    /**
     * Play sends the current track, or index 0 without a playlist. Prev and next go to the service
     * when it holds this playlist; otherwise they move the local selection and redraw the list.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast naming the new mode.
     */
    @Override
    public void onClick(View view) {

		if(view != null) {
			int buttonId = view.getId();

            if (buttonId == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(this.playlist);
					audioService.errorCount = 0;
					Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					play.putExtra("com.selnoren.app97.extra.TRACK_INDEX",
                        (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
					play.putExtra("com.selnoren.app97.extra.PLAYER_TYPE", 0);
					startService(play);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (buttonId == R.id.pause) {
                if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
					}
			}
			else if (buttonId == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
			}
            else if (buttonId == R.id.prev) {
                // isPlayingCurrentPlaylist is true only with a non-null audioService, so the
                // service calls here have a target.
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                }
                else if(playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (buttonId == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                }
                else if(playlist != null) {

                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			}
            else if (buttonId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (buttonId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
		}
	}

	/**
	 * True when the service's playlist matches this one; it does not check that playback is
	 * running.
	 */
	private boolean isPlayingCurrentPlaylist() {

		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * A swatch of -1 leaves the controls' background as it is; the foreground tint is applied
	 * either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int foreground) {

		if (swatch != -1) {
			swatchColor = swatch;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColors(foreground);
	}

	/**
	 * A textColor of -1 means read it from the toolbar theme; if no theme is found, activeColor
	 * keeps its earlier value. inactiveColor starts equal to activeColor and is derived from the
	 * theme when there is one. Play, pause, prev, next, title and time texts get activeColor; the
	 * shuffle and repeat indicators get inactiveColor until their update methods run.
	 */
	private void applyThemeColors(int textColor) {

		if(textColor == -1) {
			int themeResId = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, themeResId));
			}
		}
		else {
			activeColor = textColor;
		}

        inactiveColor = activeColor;

		int themeResId = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.obtainTheme(this, themeResId), activeColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio266304_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * On connect it stores the service, marks it bound and refreshes the controls. A service with
	 * no list or an empty one receives this playlist; if its list matches this one, the activity
	 * adopts the service's list object so both share state. A pending resume then plays track 0,
	 * and the indicators are redrawn.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

            updateSeekBar();

            // Paused playback makes the current time blink straight away.
            if(audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist;
                if((servicePlaylist = audioService.getPlaylist()) == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // A non-empty list for another playlist is left alone, and the activity keeps
                    // its own.
                    if(playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
                    }
                }

                if(resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here.
			serviceBound = false;
		}
    };

    /**
     * On connect it records the service and asks it to use the file Audio266304_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestCacheFile("Audio266304_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * Run by BlinkController; each run flips the current-time view between visible and invisible.
     * The Preparing, Stopped and Playing handlers stop it and force the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Writes the position to the seek bar and time text, then reposts itself after 1000 ms while
     * the service is playing. It stops when playback stops, the service reference is null or
     * onStop cleared seekBar. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the seek bar up again and enables it only while the service holds this playlist. With
     * a track it sets the maximum from the duration, fills the title if its view was dropped,
     * writes position and duration texts, starts the one-second updates when playing, installs the
     * drag listener and sets the play and pause buttons.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null) {
            if(audioService == null || !this.isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    int maxPosition = audioService.getDuration();
                    seekBar.setMax(maxPosition);

                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int maxSeek = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if(maxSeek != -1) {
                        setTotalTimeText(TimeFormatter.format(maxSeek));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by the updater arrives with fromUser
                        // false and is ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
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

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * SHUFFLE is drawn in activeColor; SEQUENTIAL and any other mode reset the icon and use
     * inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {

            switch (mode) {
                case SEQUENTIAL: {
                    shuffleView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unknown modes use the plain icon with inactiveColor; ONE_TRACK uses the repeat-one
     * icon and ALL_TRACKS the plain icon, both in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {

            switch (mode) {
                case OFF: {
                    repeatView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter replaces this filter, so the icon ends up tinted
                    // with activeColor.
                    repeatView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause: pause only when isPlaying is true and the service holds
     * this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean transportVisible = isPlaying && isPlayingCurrentPlaylist();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(transportVisible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(transportVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Reacts only while the service holds this playlist; broadcasts about another list are
	 * ignored. State changes update title, buttons, seek bar and blinker, then redraw the list;
	 * position, now-playing text and error broadcasts update the seek bar or the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

            if(isPlayingCurrentPlaylist()) {
                if ("com.selnoren.app97.broadcast.STATE_CHANGED".equals(action)) {

                    String state = intent.getStringExtra("com.selnoren.app97.extra.STATE");
                    switch (AudioService.PlayerState.valueOf(state)) {

                        // A new track is starting: show its title, switch to the pause button and
                        // reset the time to 0:00.
                        case Preparing: {

                            if (audioService != null) {
                                Audio266304.this.setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if(blinker != null) {
                                if(currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            Audio266304.this.setCurrentTimeText("0:00");
                            break;
                        }

                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            Audio266304.this.setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if(blinker != null) {
                                if(currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // A real title is cleared on stop, while the no_track text stays as it
                            // is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                Audio266304.this.setTrackTitle("");
                            }
                            break;
                        }

                        case Playing: {

                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if(blinker != null) {
                                if(currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }

                        // Paused shows the play button and starts the time blinking.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if(blinker != null) {
                                blinker.start();
                            }
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.selnoren.app97.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.selnoren.app97.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        Audio266304.this.setCurrentTimeText(TimeFormatter.format(pos));
                    }
                }
                else if ("com.selnoren.app97.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlaying = intent.getStringExtra("com.selnoren.app97.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track. While stopped, new text replaces a real title
                    // with an empty one. Example: stopped with statusText "Song", incoming "Next"
                    // gives "".
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else {
                        if(audioService != null) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }

                    Audio266304.this.setTrackTitle(nowPlaying);
                }
                else if ("com.selnoren.app97.broadcast.ERROR".equals(action)) {

                    // A null message leaves the title unchanged.
                    String msg = intent.getStringExtra("com.selnoren.app97.extra.ERROR_MESSAGE");

                    if (msg != null) {
                        Audio266304.this.setTrackTitle(msg);
                    }
                }
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.selnoren.app97.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.selnoren.app97.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, NOT_LOADED starts an expand, and an
	 * ERROR whose status is ERROR_EXPANDING hides progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			boolean restart = false;

			String action = intent.getAction();
			// restart is decided before the playlist field is replaced, so the match is checked
			// against the list the activity had before; it is also true when the service has no
			// list.
			if ("com.selnoren.app97.Audio266304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// If the service is playing our current playlist, we need to replace
				// audioService.playlist with this one when we're done.
				restart = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(Audio266304.this.playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded list gets the stored repeat and shuffle modes, is synced into the
				// service and shown, and is then saved again carrying those modes.
				Playlist playlist = Audio266304_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio266304.this.playlist = playlist;
                    Audio266304.this.playlist.repeatMode = repeatMode;
					Audio266304.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio266304.this.playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					// Switch the service over to the new playlist.
					if (restart) {
						// restart can only be true when audioService was non-null.
						audioService.setPlaylist(Audio266304.this.playlist);
						audioService.errorCount = 0;
					}

					// Re-reads the seek bar for the new list, and a paused service on this list
					// makes the time blink again.
					updateSeekBar();

                    if (audioService != null &&  isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
				}
			}
			else if ("com.selnoren.app97.Audio266304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            	.equals(action)) {
				expandPlaylist();
			}
			else if ("com.selnoren.app97.Audio266304.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            	.equals(action)) {

				// If the service is playing our current playlist, we need to replace
				// audioService.playlist with this one when we're done.
				restart = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(Audio266304.this.playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio266304_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio266304.this.playlist = playlist;
					Audio266304.this.playlist.repeatMode = repeatMode;
					Audio266304.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio266304.this.playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Switch the service over to the new playlist.
					if (restart) {
						audioService.setPlaylist(Audio266304.this.playlist);
						audioService.errorCount = 0;
					}
				}

				// Progress is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			}
			else if ("com.selnoren.app97.Audio266304.PlaylistManager.broadcast.ERROR".equals(action)) {

				String statusName = intent.getStringExtra("com.selnoren.app97.PlaylistManager.extra.STATUS");

				if(statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {

						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}

                        default: {
                            break;
                        }
					}
				}
			}
		}
	}

    /**
     * The stored REPEAT_MODE name, defaulting to OFF, decides the mode. getString returns the
     * default when the key is absent, so mode is non-null whenever preferences are available; the
     * fallback to the playlist, then the service, then OFF runs only when getSharedPreferences
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.selnoren.app97.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if(audioService != null) {
                mode = audioService.getRepeatMode();
			}
			else {
                mode = Playlist.RepeatMode.OFF;
			}
		}

        return mode;
    }

    /**
     * Same rule as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.selnoren.app97.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

    /**
     * Reconciles the cache service's per-url records with the playlist off the main thread and
     * reports whether anything changed, so onPostExecute redraws only when needed. activity must
     * be set before execute, since doInBackground dereferences it first.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio266304 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean recheckCache;

            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.cacheService != null) {

                boolean keepDownloads = CachePreferences.keepDownloads();
                boolean cacheNewItems = CachePreferences.autoDownload();

                if (activity.audioService != null) {

                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    recheckCache = false;

                    // isCancelled is checked on every pass, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(url)) {

                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A downloaded flag is cleared unless keeping downloads is enabled
                                // and the cached file still exists.
                                if (cacheItem.downloaded && !(keepDownloads && activity.cachedFileExists(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    recheckCache = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED items are downloaded only when auto-download is on and
                                // the item is downloadable and not live. A QUEUED item with
                                // auto-download off reaches the else-if, which does not match
                                // QUEUED, and stays as it is.
                                if (cacheNewItems && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.startDownload(item.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) &&
                                        (!isSamePlaylist || !isCurrentItem)) {

                                    // Example: a row recorded as PLAYING while the service now
                                    // plays another row becomes STOPPED and sets recheckCache.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    recheckCache = true;
                                }
                            }

                            // The current row gets the service's state whether or not the cache
                            // already held its url: STREAMING or PLAYING while playing, PAUSED
                            // while paused.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        recheckCache = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        recheckCache = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    recheckCache = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a player service only stale downloaded flags are cleared.
                    int count = activity.playlist.size();
                    recheckCache = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).downloaded
                                    && !(keepDownloads && activity.cachedFileExists(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                recheckCache = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                recheckCache = false;
            }

            // Boxed because this raw AsyncTask returns Object; onPostExecute casts it back.
            return new Boolean(recheckCache);
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean recheckCache = (Boolean)result;

            // A cancelled task, no change or a missing list leaves the adapter untouched.
            if (!isCancelled() && recheckCache && activity.recycler != null) {

                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
