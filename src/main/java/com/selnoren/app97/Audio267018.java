/*
 * Presents an audio playlist in a RecyclerView with a bar of player controls, drives playback
 * through a bound AudioService, and uses AudioCacheService to track downloads. The playlist is
 * either built straight from resource arrays in onCreate or requested from
 * Audio267018_PlaylistManager. That manager's broadcasts hand back the loaded or expanded
 * playlist, which PlaylistManagerReceiver installs, syncs with the player and shows. Player
 * broadcasts reach AudioServiceReceiver, which moves the seek bar, title, play/pause buttons and
 * blinking time. Services and receivers are bound and registered in onStart and released in
 * onStop, and the shuffle and repeat choices persist in shared preferences.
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
 * The activity is its own click listener for every control button wired in onCreate, and its own
 * row listener for the list adapter. A row tap plays that track through playTrack, and a long
 * press builds the per-row context menu in onRowContextMenu.
 */
public class Audio267018 extends AndromoActivity
    implements View.OnClickListener,
               AudioListAdapter.OnRowSelectedListener,
               AudioListAdapter.OnRowContextMenuListener
{
    /**
     * Ids for the legacy showDialog mechanism. DIALOG_GETTING_TRACK_INFO is the spinner, and
     * onPrepareDialog starts the metadata lookup when it appears. DIALOG_TRACK_INFO shows the
     * collected trackInfo fields once showTrackInfo has filled them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids of context menu entries. onContextItemSelected switches on the group to pick the
     * action, while the item id of each entry carries the list row position it applies to.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD_NO_PLAY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_ONE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    private static boolean firstLaunch = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The text most recently passed to setTrackTitle, kept even when the title view is missing. It
     * is saved in the instance bundle and restored in onCreate, and the Stopped branch of
     * AudioServiceReceiver compares it against R.string.no_track.
     */
    private String statusText;
    int appNameResId = -1;
    /**
     * A pending set-as-sound request that survives the asynchronous permission dialogs: code 1 is
     * ringtone, 2 is notification and 3 is alarm, and the item id is the playlist row. Both fields
     * are -1 when nothing is pending, and every denial, cancel or completion resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Assigned only when the player binding connects, so it stays null until then; onDestroy
     * clears it.
     */
    private AudioService audioService;
    /**
     * Set when the cache binding connects and cleared in onStop. Context menu actions fall back to
     * startService intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private Toast toast = null;
    /**
     * Tints for the controls; applyThemeColors recomputes both from the toolbar theme or the
     * swatch color before the icons use them.
     */
    private int activeColor = 0xDfffffff;
    private int inactiveColor = 0xDfffffff;
    private int toolbarColor;

    /**
     * serviceBound becomes true once the player binding connects. serviceStarting marks a bind
     * that has been requested but not yet connected, so onStart and playTrack do not bind twice,
     * and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Gates for the context menu entries; they are checked both when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Which phase the blinking time display shows next; the blink runnable flips it on every tick.
     */
    private boolean timeHidden = false;
    /**
     * Created with no explicit looper, so it posts to the thread that constructed the activity.
     * showTrackInfo and the lookup error path use it, so dialog changes requested from lookup
     * callbacks run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Contents of the track info dialog. They are filled by showTrackInfo, read by
     * onPrepareDialog, and saved and restored through the instance bundle so the dialog survives
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. Non-null means a lookup is pending: it is set
     * before the spinner is shown, and it is saved as "GettingTrackInfo" so a recreated activity
     * restarts the lookup.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * The running lookup task. The spinner's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog should be shown with its content; the dialog's OK and cancel
     * handlers reset it, and onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Whether the track resources need expanding by the playlist manager. When set, onStop saves
     * the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean needsPlaylistRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item; expanding its action view shows progress. It is null until
     * onCreateOptionsMenu runs, or when the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * start the progress once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * The live stream URL whose last Shoutcast lookup came back empty, or "" after a successful
     * one. isNewPage compares against it so the same stream is not queried again. It is written
     * from the lookup callback, hence volatile.
     */
    volatile String lastErrorPage;

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;


    /**
     * The playlist shown by the list. When it matches the service's playlist it may be replaced by
     * the service's own instance, so both sides then share one object.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Player binding. On connect it reconciles the UI playlist with whatever the service already
     * holds, and it restores the seek bar, blink state and mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is this app's ServiceBinder, whose serviceRef yields the AudioService
            // instance.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // The seek bar is refreshed first, so position, duration and title reflect any track
            // the service was already playing before this activity bound.
            updateSeekBar();

            // A service already paused on connect starts the time display blinking, just as a
            // Paused broadcast does.
            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                // An empty service receives the UI playlist without autoplay. A service holding a
                // matching playlist keeps it instead, and the UI and adapter adopt the service's
                // instance so index and state changes are seen on both sides. A different playlist
                // in the service is left alone.
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // A refresh requested before the service was ready starts the first track now,
                // once.
                if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }

            // Icons are read back from preferences rather than from either playlist object.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private CacheLoader cacheLoader;
    private CacheStatusTask cacheStatusTask;



    /**
     * Builds the share text for an item. Artist, album and year are added in that order, in
     * parentheses, when present: title "Song", artist "A" and album "B" give "Song (A, B)". With
     * no title the URL stands alone. After a title, the URL is appended only when
     * hasShareableUrl() is true. A non-empty result goes through R.string.listening_to.
     */
    private String describeItem(final AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                trackInfo = title;
                if (item.hasShareableUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.url;
                }
            } else {
                if (item.url != null && item.url.length() > 0) {
                    trackInfo = item.url;
                }
            }
        }
        return trackInfo.length() == 0 ? trackInfo : getString(R.string.listening_to, trackInfo);
    }


    /**
     * Entry point for setting an item as a system sound once write-settings access is known to be
     * granted. requestCode is 1, 2 or 3 and itemId is the playlist row. Both are stored first
     * because the storage permission result arrives later, in onRequestPermissionsResult, which
     * reads them back.
     */
    private void requestSoundPermission(final int requestCode, final int itemId)
    {
        permissionRequestCode = requestCode;
        permissionItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, the dialog explains first. Positive requests the
            // permission with the stored code, while negative or dismissal drops the pending
            // request. Without a rationale the permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio267018.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            permissionItemId = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission already held, so the sound is set at once; codes 1, 2 and 3 map to
            // TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other code does nothing but
            // still clears the pending state.
            switch (requestCode) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the stored playlist file if it is younger than
     * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and a not-loaded answer triggers expansion.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        final Intent intent = new Intent("com.selnoren.app97.Audio267018.PlaylistManager.action.LOAD", null, this, Audio267018_PlaylistManager.class);
        intent.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", "Audio267018_playlist.json");
        intent.putExtra("com.selnoren.app97.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from lookup callbacks, or directly from onPrepareDialog. Task and pending item are
     * cleared at once, and all dialog work is posted to the handler so it runs on the handler's
     * thread after the current dialog preparation returns.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The spinner is removed rather than dismissed, so the next showDialog of it
                    // builds a fresh dialog and runs onPrepareDialog again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Shoutcast fields are filled only for a real result; null or
                    // ShoutcastInfo.empty() leaves just the title and description.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        // The stream's current song goes below the item title after a blank line;
                        // title "Jazz FM" and song "Tune" give "Jazz FM", two line separators,
                        // then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String online;
                        // Any non-zero status counts as online. The remaining lines format
                        // listener counts and bitrate through string resources, one per line.
                        if (info.status != 0) {
                            online = getString(R.string.metadata_status_online);
                        } else {
                            online = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = online + newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Shoutcast and asset lookups both fill only title, Shoutcast and description
                    // here. The empty artist, album and year make onPrepareDialog hide those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * The steps of showTrackInfo that Audio267018TrackMetadataCallback takes, in its order: the
     * finished lookup is dropped, the new dialog opens at the top, and the item is no longer
     * pending.
     */
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    void clearPendingItem()
    {
        pendingItem = null;
    }

    /**
     * SEQUENTIAL and unknown modes reset the drawable and use the inactive tint. SHUFFLE only
     * changes the tint and keeps whatever drawable is set.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
    {
        final ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the UI playlist and to the service's playlist, updates the icon,
     * persists the choice under PLAYLIST_MODE, and toasts message when it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // When both objects share one order, such as the same instance after onServiceConnected
        // adopted the service's playlist, the second shuffle is skipped, so the order just
        // produced is not reshuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Only reshuffle the service's playlist when it isn't the one already shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // The enum name is stored, so getShuffleMode can restore it with valueOf; commit writes
        // synchronously before the toast appears.
        final SharedPreferences settings = getSharedPreferences("com.selnoren.app97.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown values show the plain repeat icon with the inactive tint. ONE_TRACK switches
     * to the repeat-one drawable and ALL_TRACKS to the plain repeat drawable, both with the active
     * tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, so playback honours the new mode, then the UI playlist, the icon
     * and the REPEAT_MODE preference follow, and message is toasted when non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences settings = getSharedPreferences("com.selnoren.app97.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing the dialog by back or touch outside goes to cancelListener instead.
     */
    private void showPermissionDialog(final String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is made visible: pause only when isPlaying is true and the
     * service holds this activity's playlist, play otherwise. Both buttons are looked up lazily
     * and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        final boolean isPlayingCurrentTrack = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingCurrentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewPage(String page)
    {
        // A null page is never new. A page equal to the last failed stream is not new either, so
        // its lookup is skipped; while lastErrorPage is null, any non-null page is new.
        return page != null && !page.equals(lastErrorPage);
    }

    private static String buildAnalyticsEventName()
    {
        // Lower-casing the literal makes the result "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException; setAsSound only receives the three types produced by the request
     * code switches.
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

    /**
     * Null or empty text shows nothing. A single Toast is created lazily and reused, its text
     * replaced before each show, so a new message takes over the same toast instead of creating
     * another.
     */
    private void showToast(final String text)
    {
        if (text != null && text.length() > 0)
        {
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
     * colorFromChooser of -1 means no swatch color: the active color then comes from the toolbar
     * theme's text color, or stays as it was when that theme is missing. The inactive color is
     * derived from the theme and the active color, falling back to the active color itself.
     */
    private void applyThemeColors(final int colorFromChooser)
    {
        if (colorFromChooser == -1) {
            final int themeIdToolbar = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeIdToolbar != 0) {
                activeColor = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, themeIdToolbar));
            }
        } else {
            activeColor = colorFromChooser;
        }

        inactiveColor = activeColor;
        final int themeIdToolbar = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeIdToolbar != 0) {
            inactiveColor = ThemeAttributes.getInactiveColor(ThemeAttributes.obtainTheme(this, themeIdToolbar), activeColor);
        }

        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(activeColor);

        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(activeColor);

        final ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        final ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // later apply the active tint when a mode is on.
        final ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        final TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(this.activeColor);
    }

    /**
     * Checks run in order, and each failure shows its own toast: external storage mounted, a
     * playlist present, a valid row, a non-live item, and for ringtones a phone radio. Only then
     * is SetRingtoneService started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(final int id, final int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (!isOnCellularNetwork() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The service reports back through RINGTONE_SET or ERROR broadcasts, which
                        // SetRingtoneReceiver is registered for in onStart.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selnoren.app97.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selnoren.app97.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.selnoren.app97.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is found once and cached, and is silently skipped when the layout has no such view.
     */
    private void setTotalTime(final String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Makes index the UI playlist's current track, then starts it in the service. Nothing is sent
     * unless the adapter yields an item at index and the service is bound, so a click made before
     * the bind connects only moves the cursor.
     */
    private void playTrack(final int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) item = adapter.getItem(index);
        if (item != null && audioService != null)
        {
            // The service receives this playlist with a zero error count and autoplay off, and a
            // play intent carries the index, so the service starts exactly that track.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.selnoren.app97.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar reload the title from
            // getNowPlayingText, because it only sets the title when titleView is null.
            titleView = null;
            // An unbound service is bound here with serviceStarting set; onServiceConnected then
            // refreshes the seek bar. A bound service gets the refresh at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Cached like setTotalTime; the same view is also the one the blink runnable shows and hides.
     */
    private void setCurrentTime(final String timeText) {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Each run flips currentTimeView between visible and invisible; timeHidden holds which
     * phase comes next. It is started when the player pauses. Stopped, Preparing and Playing reset
     * it and force the time visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });

    /**
     * Ticks once a second while the service is playing, moving the seek bar and current time. A
     * position of -1 shows "0:00". The chain ends when playback is not playing, and updateSeekBar
     * starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null) {
                final int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    /**
     * Cache binding. On connect it asks the service for this activity's cache file
     * "Audio267018_cache.dat"; on disconnect it drops the bound flag and the loader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            cacheService.requestCacheFile("Audio267018_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * statusText is recorded before any view lookup, so the text is saved with the instance state
     * even while the title view is missing.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. An empty playlist with id, modes and class name is registered first as the
     * manager's current playlist, the input it expands into. Progress shows in the refresh action
     * until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.selnoren.app97.Audio267018.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio267018_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio267018/playlist_748481_633959_267018";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio267018_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.selnoren.app97.PlaylistManager.extra.FILES_RES_ID", R.array.Audio267018_track_files);
        intent.putExtra("com.selnoren.app97.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio267018_track_titles);
        intent.putExtra("com.selnoren.app97.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio267018_track_descriptions);
        intent.putExtra("com.selnoren.app97.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio267018_track_types);
        intent.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", "Audio267018_playlist.json");
        intent.putExtra("com.selnoren.app97.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created on the first call and only handed the new playlist afterwards, so
     * list state survives reloads. The list then scrolls to the row that savePosition stored, or
     * 0.
     */
    private void refreshList()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio267018));
            } else {
                final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // scroll to last clicked-on list position.
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            // With a refresh pending, the first track plays only when the service is stopped, or
            // paused on a different playlist. A track paused on this playlist stays paused, and
            // the flag is cleared in every case.
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                final boolean playingSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist)) {
                    playTrack(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * The preference wins, defaulting to OFF when nothing is stored, so the fallbacks below are
     * reached only when getSharedPreferences returns null. valueOf requires the stored text to be
     * a RepeatMode constant name, as setRepeatMode writes it.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences settings = getSharedPreferences("com.selnoren.app97.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode =  audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE and a default of SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences settings = getSharedPreferences("com.selnoren.app97.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode =  audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, for refreshList to scroll
     * back to. The player state and current index are stored as well; the index may be -1. Nothing
     * is written while the layout manager is missing.
     */
    private void savePosition()
    {
        int firstVisible = 0;
        if (layoutManager != null) {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex()); // might be -1.
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static current playlist, so it is set before the
     * SAVE intent is started.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.selnoren.app97.Audio267018.PlaylistManager.action.SAVE", null, this, Audio267018_PlaylistManager.class);
        intent.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", "Audio267018_playlist.json");
        Audio267018_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True when the service's playlist matches this one; it says nothing about whether audio
        // is actually playing.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M the write-settings grant does not exist, so it counts as granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isOnCellularNetwork()
    {
        // The default of true covers a missing TelephonyManager. Otherwise the device counts as
        // cellular whenever it has any phone radio type, whatever network is active.
        boolean result = true;

        final TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
             result = mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Expanding the refresh item's action view shows its progress. Before the menu exists the
     * request is remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        // The pending start is cleared even without a menu item, so a later onCreateOptionsMenu
        // does not show stale progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Lazily found views. onStop clears seekBar and titleView so they are looked up again after
     * the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private void updateSeekBar()
    {
        // The seek bar is looked up on every call. It is enabled only while the service holds this
        // playlist; otherwise it is disabled and the play/pause buttons are left as they are.
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // With a track loaded, max becomes the duration in the same units as getPosition.
                // The title is reloaded only when titleView was cleared, and -1 from position or
                // duration shows "0:00".
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The progress chain starts only while playing; Playing broadcasts call this
                    // method again to restart it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek, and the service is asked only if it still
                        // holds this playlist, since the listener outlives the check made when it
                        // was installed.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }



    @Override
    public void onRowSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group names the action, which
     * onContextItemSelected decodes. An invalid row adds nothing, and a null item still gets the
     * sound and share entries under a generic header.
     */
    @Override
    public void onRowContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        final AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry uses the same phone-radio test that setAsSound enforces, so it is not
        // offered where setting a ringtone would be refused.
        if (ringtoneMenuEnabled && isOnCellularNetwork())
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio267018_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass over the playlist that reconciles cache records with files on disk and with
     * the player. doInBackground returns whether any record changed, and onPostExecute then
     * refreshes the list. It reads the owning activity's fields from the worker thread through
     * activity.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio267018 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean modified = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // When keepDownloads is false, exists stays false, so every entry flagged as
                // downloaded is reset to not downloaded. When it is true, only entries whose
                // cached file is gone are reset.
                final boolean keepDownloads = CachePreferences.keepDownloads();
                final boolean autoDownload = CachePreferences.autoDownload();

                if (activity.audioService == null) {

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // The loop checks cancellation per item, so the cancel(true) in onStop
                        // ends the pass early.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.url;
                            if (activity.cacheService.contains(key)) {
                                final CacheItem cache = activity.cacheService.getItem(key);
                                if (cache.downloaded) {
                                    boolean exists = false;
                                    if (keepDownloads && activity.cacheService != null && key != null && key.length() > 0) {
                                        String filename = activity.cacheService.getPath(key);
                                        if (new File(filename).exists()) {
                                            exists = true;
                                        }
                                    }

                                    if (!exists) {
                                        activity.cacheService.setDownloaded(key, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }

                } else {

                    // When the service plays another playlist, AudioItem.empty() stands for its
                    // current item, so no row counts as the one playing.
                    final boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String key = item.url;
                            final boolean samePlaying = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(key)) {
                                final CacheItem cache = activity.cacheService.getItem(key);
                                if (cache.downloaded) {
                                    boolean exists = false;
                                    if (keepDownloads && activity.cacheService != null && key != null && key.length() > 0) {
                                        String filename = activity.cacheService.getPath(key);
                                        if (new File(filename).exists()) {
                                            exists = true;
                                        }
                                    }

                                    if (!exists) {
                                        activity.cacheService.setDownloaded(key, false);
                                        modified = true;
                                    }
                                }


                                final CacheItem.CacheState cacheState = cache.state;
                                // Queued entries start downloading without autoplay when
                                // auto-download is on, provided the item is downloadable and not a
                                // live stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.startDownload(item.url, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {

                                    // A row still marked playing or streaming that is no longer
                                    // the service's current item is reset to STOPPED.
                                    if (!samePlaylist || !samePlaying) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The row the service is on gets STREAMING, PLAYING or PAUSED from the
                            // live player state, even if it had no cache record yet; a stopped
                            // player leaves its status unchanged.
                            if (samePlaylist && samePlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }

                        }

                    }
                }

            }
            // Boxed because the untyped AsyncTask passes Object; onPostExecute casts it back to
            // Boolean.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            final Boolean refresh = (Boolean)result;
            if (!isCancelled())
            {
                if (refresh && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts, but only while the service holds this activity's playlist, so
     * another screen's playback never moves these controls. STATE_CHANGED must carry a PlayerState
     * constant name, as valueOf requires.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.selnoren.app97.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateString = intent.getStringExtra("com.selnoren.app97.extra.STATE");
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                switch (state)
                {
                    // Stopped resets bar and time to zero, shows play, ends blinking with the time
                    // forced visible, and blanks the title unless it already shows the no-track
                    // text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                    } break;

                    // Preparing shows the pause button before audio starts and resets the time, so
                    // the previous track's position does not linger.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    } break;

                    case Playing:
                        // updateSeekBar sets the new duration and restarts the one-second progress
                        // chain.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    break;

                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    } break;

                    default:
                        break;
                }

                // Every state change redraws the list, so row indicators follow the player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            }
            else if ("com.selnoren.app97.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.selnoren.app97.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.selnoren.app97.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no-track string. A non-empty text arriving while the
                // service is stopped is blanked, unless the title already reads no-track; so text
                // "Song" arriving after a stop shows as "".
                String text = intent.getStringExtra("com.selnoren.app97.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.selnoren.app97.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.selnoren.app97.broadcast.ERROR".equals(action))
            {
                // A player error message replaces the title until the next title update.
                final String errorMessage = intent.getStringExtra("com.selnoren.app97.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.selnoren.app97.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.selnoren.app97.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles replies from the playlist manager service. LOADED and EXPANDED install the manager's
     * current playlist, NOT_LOADED falls back to expansion, and errors only stop the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.selnoren.app97.Audio267018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: the player is re-synced only if it has
                // no playlist or was on the old UI playlist, so playback of another playlist is
                // untouched.
                final boolean syncPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Get the default playback modes from the old playlist.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio267018_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncPlaylist(Audio267018.this, playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded playlist is written straight back through the manager.
                    savePlaylist();

                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekBar();
                    // Blinking resumes if the player is paused on this playlist, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.selnoren.app97.Audio267018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist wasn't found so expand it instead.
                expandPlaylist();
            }
            else if ("com.selnoren.app97.Audio267018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same install sequence as PLAYLIST_LOADED, without the save, since the manager
                // saves after expanding.
                final boolean syncPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Get the default playback modes from the old playlist.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audio267018_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncPlaylist(Audio267018.this, playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Progress stops even when the manager has no current playlist to install.
                hideRefreshAction();
            }
            else if ("com.selnoren.app97.Audio267018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.selnoren.app97.Audio267018.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING ends
                // the refresh progress.
                final String statusString = intent.getStringExtra("com.selnoren.app97.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }



    /**
     * Hands uiPlaylist to the service while keeping the service's current track and player state.
     * When the service already holds an equal playlist, only the state is copied. A differing but
     * matching service playlist also passes its current index, and a non-matching one makes this
     * return without handing anything over.
     */
    private static void syncPlaylist(final Audio267018 activity, final Playlist uiPlaylist)
    {
        if (activity.audioService != null && uiPlaylist != null)
        {
            final Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Comparison state is reset before isEqualTo and matches run.
                Playlist.resetComparison();

                if (!servicePlaylist.isEqualTo(activity.playlist)) {
                    if (!servicePlaylist.matches(uiPlaylist)) return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise that item is searched in uiPlaylist by identity,
                    // then by URL; for example, an item at service index 3 found at UI index 5
                    // makes 5 current.
                    final boolean validServiceItem = currentIndex != -1 && AudioItem.areSame(servicePlaylist.getItem(currentIndex), activity.audioService.getCurrentItem());
                    if (!validServiceItem) {
                        final AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = uiPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = uiPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid for uiPlaylist, -1 included, leaves its current
                    // index as it was.
                    if (uiPlaylist.isValidIndex(currentIndex)) {
                        uiPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                uiPlaylist.playerState = activity.audioService.getPlayerState();
            }
            activity.audioService.setPlaylist(uiPlaylist);
            activity.audioService.errorCount = 0;
        }
    }


    //
    // Android Lifecycle
    // ----------------------------------------------------------------------------------------------------
    //

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Builds the controls and list, restores saved state, then either builds the playlist at
        // once from resources or asks the playlist manager for it.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio267018_activity_title);

        final ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            // NO_ID makes the inflated layout keep its own root id; if nothing is inflated, the
            // stub is hidden.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Every control button routes to onClick, which tells them apart by view id.
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows never change the list's own size, so RecyclerView can skip relayout of the
        // container on adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean currentTrackSet = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorPage = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending lookup counts as a set current track, which later forces
            // loadPlaylist's max age to 0.
            if (pendingItem != null) {
                currentTrackSet = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsPlaylistRefresh = false;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is sent.
        if (!Audio267018_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio267018_track_types, R.array.Audio267018_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // One day is the max age passed to the playlist manager for the stored file. 0 is
                // passed instead when a track-info dialog or a pending lookup is being restored.
                loadPlaylist(!showingTrackInfo && !currentTrackSet ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Without expansion the playlist is built directly from the four resource arrays
                // with the stored modes, and shown at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio267018/playlist_748481_633959_267018";
                final Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio267018_track_files, R.array.Audio267018_track_titles, R.array.Audio267018_track_descriptions, R.array.Audio267018_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // On a fresh start with the manager busy, the expandable flags are recomputed since
            // there is no bundle; progress shows only while it is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio267018_track_types, R.array.Audio267018_track_files);
            }

            if (Audio267018_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.setupAds(this, contentAdLayout);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Theme-based colors apply until onToolbarSwatchReady supplies swatch colors.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor)
    {
        // A toolbar color of -1 leaves the control bar background as is; textColor goes to
        // applyThemeColors, where -1 likewise falls back to the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);

    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running lookup is cancelled and the pending item dropped, so no callback shows a
        // dialog for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onStart()
    {
        // Binds the player unless bound or already binding, always binds the cache service, and
        // registers the three receivers. onStop undoes each of these steps.
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            final Intent intent = new Intent("com.selnoren.app97.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selnoren.app97.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created and registered only when their field is null, so a repeated
        // onStart does not register twice; onStop unregisters them and nulls the fields.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.selnoren.app97.broadcast.STATE_CHANGED");
            filter.addAction("com.selnoren.app97.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selnoren.app97.broadcast.POSITION_CHANGED");
            filter.addAction("com.selnoren.app97.broadcast.TRACK_CHANGED");
            filter.addAction("com.selnoren.app97.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.selnoren.app97.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selnoren.app97.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.selnoren.app97.Audio267018.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selnoren.app97.Audio267018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selnoren.app97.Audio267018.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selnoren.app97.Audio267018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selnoren.app97.Audio267018.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The seek bar reflects the service immediately if it is already bound; otherwise
        // onServiceConnected refreshes it.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio267018_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }


        // Unbinding happens while bound or still binding; both flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;
        cacheService = null;

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are found again after a restart.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        switch (requestCode) {

            // 50 is the request code used by requestWriteSettingsPermission. Once write access is
            // granted, the remembered request continues to the storage permission step; otherwise
            // it is dropped.
            case 50: {
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && permissionItemId != -1) {
                        requestSoundPermission(permissionRequestCode, permissionItemId);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionItemId = -1;
                }
            } break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

@SuppressWarnings("ConstantConditions")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // The inflated view is kept in trackInfoView because onPrepareDialog and
            // onSaveInstanceState look up its children. OK and cancel both end showingTrackInfo.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner. Cancelling it stops the lookup, drops the pending item
                // and removes the dialog, so the next request builds it anew.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // The info dialog is filled from the trackInfo fields each time it is shown. Preparing the
        // spinner is what starts the metadata lookup for pendingItem.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A missing or empty title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, Shoutcast and description follow one rule: non-empty text
                // shows its heading, divider line and text, and empty or null hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new text is laid out;
                        // trackInfoScrollY is 0 for new results or the restored offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.source.isLive())
                {
                    // Live streams query the stream's Shoutcast info unless this URL failed last
                    // time. A success clears lastErrorPage and a failure records the URL, so
                    // asking again for stream X after it failed skips the network and shows only
                    // title and description.
                    final String streamUrl = item.url;

                    final boolean pageChanged = isNewPage(streamUrl);
                    if (pageChanged)
                    {
                        pendingItem = item;
                        final OnlineInfoTask.Callback callback = new OnlineInfoTask.Callback() {
                            public void onInfo(final ShoutcastInfo info)
                            {
                                if (info != null && info != ShoutcastInfo.empty()) {
                                    lastErrorPage = "";

                                    showTrackInfo(item, info);
                                }
                                else
                                {
                                    lastErrorPage = streamUrl;

                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            }
                            public void onError(final String url, final int errorType)
                            {
                            }
                        };
                        final OnlineInfoTask task = new OnlineInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ streamUrl });
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Other items read their own metadata: bundled assets through AssetInfoTask on
                    // a file descriptor, and anything else through StreamInfoTask on the URL. Both
                    // report to Audio267018TrackMetadataCallback.
                    pendingItem = item;
                    final Audio267018TrackMetadataCallback callback = new Audio267018TrackMetadataCallback(Audio267018.this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            final String filename = item.url;
                            String path = filename;
                            // Asset paths are prefixed with the playlist folder, or "Audio267018"
                            // when there is no playlist; file "a.mp3" becomes "Audio267018/a.mp3".
                            // A null or empty folder leaves the bare filename.
                            final String parentFolder = playlist != null ? playlist.folder : "Audio267018";
                            if (parentFolder != null && !"".equals(parentFolder)) {
                                path = parentFolder + "/" + filename;
                            }
                            final AssetFileDescriptor descriptor = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{ descriptor });

                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is dropped, and the
                            // spinner is removed and the failure toast shown on the next main-loop turn.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio267018TrackInfoErrorTask(Audio267018.this));
                            }
                        }
                    } else {
                        final StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.url });
                    }
                }
            } else {
                // No pending item means nothing to look up, so the spinner is removed on the next
                // handler turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * The share item is forced into the toolbar as an action, or removed when showShareAction is
     * false. The refresh item is kept only for expandable playlists, and progress requested before
     * the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Checks the submenu entries matching the stored modes: SEQUENTIAL checks "off" and any
        // other shuffle mode "on", while unknown repeat modes check "off".
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                int id;
                switch (getRepeatMode()) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                    }
                    break;
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                    }
                    break;
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                    }
                    break;
                    default: {
                        id = R.id.repeat_mode_off;
                    }
                    break;
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // The shuffle cases leave handled false, so the item is also passed on to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;

            // Repeat changes apply only with a playlist present; otherwise the item falls through
            // to super.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;

            case R.id.refresh:
                // The list position is saved before re-expanding, so refreshList can scroll back
                // to it.
                savePosition();
                expandPlaylist();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio267018.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                String trackInfo = "";
                // With a track loaded, the text comes from the service's now-playing line, unless
                // it is the no-track text, with the shareable URL appended. Otherwise the
                // playlist's current item is described, and an empty result falls back to the app
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    trackInfo = describeItem(currentItem);
                }

                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                final Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");

                send.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(send);
                handled = true;

            } break;

            // The stop request goes to the service as an intent; without a bound service nothing
            // happens, but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1 to 3 match those stored by requestSoundPermission. A grant sets the sound for
        // the remembered row, and whatever the result, the pending request is cleared afterwards.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        // The item id carries the row position set in onRowContextMenu, and -1 is passed straight
        // to super.
        final int position = item.getItemId();
        if (position != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case MENU_GROUP_PLAY:
                    playTrack(position);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_PLAY_ONE: {
                    playTrack(position);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                } break;

                case MENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise a DOWNLOAD intent starts the service with the URL, and
                            // AUTOPLAY is true here but false for the no-play variant below.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, true);
                            } else {
                                final Intent downloadIntent = new Intent("com.selnoren.app97.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selnoren.app97.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.selnoren.app97.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            buildAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                } break;

                case MENU_GROUP_DOWNLOAD_NO_PLAY: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                        {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, false);
                            } else {
                                final Intent downloadIntent = new Intent("com.selnoren.app97.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selnoren.app97.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.selnoren.app97.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                } break;

                case MENU_GROUP_DELETE: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes through the bound service when present, or a DELETE
                            // intent otherwise.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                final Intent deleteIntent = new Intent("com.selnoren.app97.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.selnoren.app97.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                } break;

                case MENU_GROUP_CANCEL_DOWNLOAD: {
                    // Cancelling needs the bound service; without it nothing is sent.
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                } break;

                case MENU_GROUP_ALARM: {
                    if (alarmMenuEnabled) {
                        // Setting sounds needs two grants in turn: write-settings access first,
                        // through the settings screen, then storage permission through
                        // requestSoundPermission. The codes 3, 2 and 1 select alarm, notification
                        // and ringtone.
                        if (canWriteSettings()) {
                            requestSoundPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                } break;

                case MENU_GROUP_NOTIFICATION_SOUND: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                } break;

                case MENU_GROUP_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                } break;

                case MENU_GROUP_SHARE: {
                    if (shareMenuEnabled) {
                        Intent send = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // An item with no title and no URL still yields text, since the
                                // empty description is replaced by the app name.
                                String trackInfo = describeItem(audioItem);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }

                                send = new Intent(Intent.ACTION_SEND);
                                send.setType("text/plain");
                                send.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (send != null) {
                            startActivity(send);
                        }
                    }
                } break;

                case MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null) {
                        // Stop, pause and rewind act on the player only when the service plays
                        // this playlist and the chosen row is its current track.
                        boolean playingSamePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
                        if (playingSamePlaylist) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                } break;

                case MENU_GROUP_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean playingSamePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
                        if (playingSamePlaylist) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                } break;

                case MENU_GROUP_REWIND: {
                    if (audioService != null && playlist != null)
                    {
                        boolean playingSamePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentTrack(position);
                        if (playingSamePlaylist) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                final String url = playlist.getItemUrl(position);
                                cacheService.setProgress(url, 0);
                            }
                        } else if (cacheService != null) {
                            final String url = playlist.getItemUrl(position);
                            cacheService.setProgress(url, 0);
                        }

                        if (playingSamePlaylist || cacheService != null) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;

                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item is stored before the spinner is shown, because
                            // onPrepareDialog of the spinner reads it to start the lookup.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                } break;

                default:
                    handled = false;
                    break;
            }
        } else {
            handled = false;
        }
        // Unhandled groups and positions fall back to the superclass.
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null)
                {
                    // Play hands the service this playlist and starts its current index, or 0
                    // without a playlist, so pressing play can move the service over from another
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.selnoren.app97.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.selnoren.app97.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // While the service plays this playlist, previous and next are sent to it.
                // Otherwise only the UI playlist's cursor moves and the list is redrawn, with
                // nothing played.
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                final Playlist.RepeatMode mode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each new mode.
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
    }

    /**
     * Remembers the sound request, then offers the system's write-settings screen for this
     * package. The screen is opened with request code 50, which onActivityResult picks up;
     * refusing or dismissing the dialog drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int id)
    {
        permissionRequestCode = requestCode;
        permissionItemId = id;
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.selnoren.app97"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionItemId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionItemId = -1;
                }
            });
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of a parent activity is decided by the shared static checker with the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        // Only expandable playlists react, following the manager's stored status: EXPANDED
        // re-expands the playlist from resources, and SAVED reloads the file when it is under a
        // day old.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            final PlaylistStatus status = Audio267018_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                final long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Keys match the reads in onCreate. The dialog's scroll offset is taken from the live view
        // only while the info dialog is showing; otherwise the stored trackInfoScrollY is not
        // written.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastErrorPage);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position is stored on every pause, so returning to the screen scrolls back to
        // the same row.
        savePosition();

        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The activity's layout is audio_main, which must hold the ids looked up in onCreate, such
        // as music_controls and recycler.
        setContentView(R.layout.audio_main);
    }

}
