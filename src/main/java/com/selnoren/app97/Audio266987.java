/*
 * Drives one screen of an Android audio player. A RecyclerView lists the playlist's tracks, and a
 * bar of transport controls with a seek bar shows and commands a bound AudioService. Context-menu
 * commands on a row play, cache, share, describe or install a track as ringtone, notification or
 * alarm sound. The playlist is either built at once from resource arrays or, when expandable,
 * obtained from Audio266987_PlaylistManager through LOAD, EXPAND and SAVE intents; their outcomes
 * return as broadcasts to PlaylistManagerReceiver, which swaps the list in and syncs it with the
 * service. Commands reach the player and cache services as startService intents or direct calls,
 * and their state comes back through ServiceConnection callbacks and AudioServiceReceiver
 * broadcasts; onStart binds and registers these and onStop undoes them. Shuffle and repeat modes
 * live in SharedPreferences and are applied to both the local and the service playlist.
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
import android.content.res.AssetManager;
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

/**
 * Acts as the click listener for the transport buttons and the shuffle and repeat indicators,
 * wired up in onCreate, and as the row listener handed to the AudioListAdapter that refreshList
 * constructs with this activity in its listener arguments. The inner receivers, connections and
 * tasks read and write the fields below through the enclosing instance.
 */
public class Audio266987 extends AndromoActivity implements
    View.OnClickListener,
    AudioListAdapter.OnRowSelectedListener,
    AudioListAdapter.OnRowContextMenuListener {

    /**
     * Bundle keys for the track info dialog's content. onSaveInstanceState writes each field of
     * the matching name and onCreate reads them back, so an info dialog can be refilled after a
     * configuration change.
     */
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * KEY_GETTING_TRACK_INFO holds the parcelled pendingItem and is written only while a lookup is
     * pending, so onCreate reads null otherwise. KEY_LAST_BAD7_HTML carries lastBadUrl across
     * recreation.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";

    /**
     * Whether DIALOG_TRACK_INFO was open; onCreate uses it to choose a zero max age for the
     * playlist load.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * These four carry progressPending, needRefresh, playlistExpandable and statusText, in that
     * order, across recreation.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Created in onCreate. saveListState stores the first completely visible position of
     * layoutManager as listIndex, and refreshList scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Preferences file holding the shuffle and repeat modes as enum names under PLAYLIST_MODE and
     * REPEAT_MODE; setShuffleMode and setRepeatMode write it, getSavedShuffleMode and
     * getSavedRepeatMode read it.
     */
    private final static String AUDIO_ACTIVITY_PREFS = "com.selnoren.app97.AudioActivity";

    /**
     * Ids for the managed-dialog API: onCreateDialog builds each dialog, and onPrepareDialog fills
     * the info view or starts a lookup every time showDialog is called with the id.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 until onCreate replaces it with the app name's resource id; the share actions use it for
     * the fallback listening_to text when a track yields no label.
     */
    int shareSourceId = -1;
    /**
     * Last text given to setTrackTitle. It is saved with the instance state and put back into the
     * title view in onCreate, and the Stopped handling compares it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Null until built from resources in onCreate or delivered by PlaylistManagerReceiver, so
     * every use checks for null. playerConnection may replace it with the service's own playlist
     * object when the two match.
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    /**
     * Content of DIALOG_TRACK_INFO. showTrackInfo and the lookup callbacks fill these fields,
     * onPrepareDialog copies them into the views and onSaveInstanceState stores them;
     * trackInfoScrollY is the dialog's scroll offset in pixels, applied by
     * resetTrackInfoScrollPosition.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * infoTask is the lookup running for the info dialog and pendingItem the track it describes.
     * showTrackInfo, clearTrackInfo, the progress dialog's cancel listener and a failed asset open
     * clear both together, so a non-null pendingItem at save time means a lookup is still
     * outstanding.
     */
    TrackInfoTask infoTask;
    AudioItem pendingItem;
    /**
     * When true, refreshList and playerConnection start track 0 and then clear it; onCreate resets
     * it to false.
     */
    private boolean refreshPending;
    /**
     * Set by startRefreshAnimation when the refresh menu item does not exist yet, so
     * onCreateOptionsMenu can start the animation once the item is inflated; cleared when the
     * animation actually starts or stops.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. True routes the playlist
     * through the PlaylistManager and makes onStop save it and onRestart reload or re-expand it;
     * false builds the list from resources in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * True from showTrackInfo until the info dialog's OK button or cancel. onPrepareDialog fills
     * the views only while it is set, and onSaveInstanceState reads the scroll offset only then.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's url by hasNewHtml: an equal url makes onPrepareDialog skip the
     * online query. Volatile, and carried across recreation in the bundle.
     */
    volatile String lastBadUrl;

    /**
     * The id given to every PlaylistBuilder here, and the file name the PlaylistManager loads
     * from, saves to and writes after expanding.
     */
    private static final String SHARED_PLAYLIST_NAME = "Audio266987/playlist_748481_633959_266987";
    private static final String PLAYLIST_FILENAME = "Audio266987_playlist.json";
    /**
     * Ringtone action waiting on a permission: the request code 1, 2 or 3 and the track position.
     * Both return to -1 once the action runs or the user refuses or cancels.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Preference keys inside AUDIO_ACTIVITY_PREFS.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Created on first use by showToast and then reused, so each new mode message replaces the
     * text of the same toast.
     */
    private Toast toast = null;

    /**
     * Set while onRetainCustomNonConfigurationInstance runs and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Each is registered in onStart only when null and unregistered then nulled in onStop, so a
     * receiver is registered at most once between the two.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Tints for the controls as ARGB ints. The default 0xDFFFFFFF is white at alpha 0xDF, 223 of
     * 255; applyColors replaces both, with indicatorColor used for inactive shuffle and repeat
     * states. accentColor holds the toolbar swatch that colors the control bar.
     */
    private int controlColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    private int accentColor;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested is set before bindService so
     * onStart does not bind again while the connection is pending. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set by playerConnection from the binder; null before the first connection and after
     * onDestroy, so the handlers check it before sending commands.
     */
    private AudioService audioService;
    /**
     * The refresh action item, kept only when needRefresh is true; when null, animation requests
     * fall back to progressPending.
     */
    private MenuItem refreshItem;

    // Context menu items
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled, these flags gate both the entries onRowContextMenu adds and
     * the handlers in onContextItemSelected, so a false flag removes the entry and ignores its
     * group id. shareShownAsAction decides whether onCreateOptionsMenu keeps share as an
     * always-shown action or removes it.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareShownAsAction = true;

    // Layout views
    private TextView titleView;
    /**
     * Views looked up lazily by the setters and updateSeekBar. onStop nulls titleView and seekBar,
     * and playTrack nulls titleView, so the next use looks them up again and updateSeekBar also
     * refreshes the title from the service.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility the next blink run applies to the current time; flipped on each run.
     */
    private boolean blinkVisible = false;

    // Cache operation
    private CacheSyncTask cacheSyncTask;
    /**
     * True between cacheConnection's connect and disconnect callbacks. cacheService is the bound
     * AudioCacheService, null until connected and after onStop; cacheSyncTask is cancelled and
     * dropped in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper; lookup
     * results and failure tasks reach the dialogs through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display recorded in onCreate; stays -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Static, so shared by every instance of this activity; helper answers isParentReachable.
     */
    private static boolean firstLaunch = true;
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the classes treated as this screen's parents, read from a string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio266987_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        // -1 means no swatch: the control bar keeps its background and applyColors still runs with
        // textColor. Any other value becomes accentColor and the bar's background.
        if (swatchColor != -1) {
            accentColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(accentColor);
            }
        }
        // A textColor of -1 makes applyColors fall back to the toolbar theme's text color.
        applyColors(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set toolbar title
        setToolbarTitle(R.string.Audio266987_activity_title);

        // Inflate the music controls
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. NO_ID as the inflated id lets the
        // inflated root keep the id from that layout instead of taking the stub's id.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            View musicControlView = musicControls.inflate();
            if (musicControlView == null) {
                // Inflation failed; hide the music controls
                musicControls.setVisibility(View.GONE);
            }
        }

        // Get toolbar button references and set listeners
        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayPauseButtons toggles their
            // visibility later; previous and next only need the listener.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Get toolbar status indicators and set listeners
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in the list updates, so the layout
        // must provide it. setHasFixedSize tells RecyclerView that adapter changes do not resize
        // the recycler itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareSourceId == -1) {
            shareSourceId = AppUtils.getAppNameResId(this);
        }

        // True when the previous instance had a lookup pending or the info dialog open; it selects
        // a max age of 0 instead of 24 hours for the playlist load below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A key missing from the bundle reads as false, null or the given default, so absent
            // fields take those values.
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            trackInfoPending = (pendingItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The title view is refilled from the saved status text; updateSeekBar may later
            // overwrite it with the service's now-playing text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        refreshPending = false;

        // Three cases. When the PlaylistManager is idle and the list is expandable, a LOAD is
        // started and PlaylistManagerReceiver installs the result. When idle and not expandable,
        // the list is built here from the resource arrays and shown at once. When the manager is
        // still loading or expanding, no new request is sent; the pending outcome arrives through
        // the same receiver.
        if (!Audio266987_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio266987_track_types, R.array.Audio266987_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                } else {
                    // 24*60*60*1000 is 86,400,000 ms, one day.
                    maxAge = 24*60*60*1000; // 24 hours
                }
                loadPlaylist(maxAge);
            } else {
                // Not expandable; build the list from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = SHARED_PLAYLIST_NAME;
                // Built synchronously from four parallel resource arrays: files, titles,
                // descriptions and track types.
                Playlist.PlaylistBuilder loadedBuilder = builder.withResources(this,
                    R.array.Audio266987_track_files, R.array.Audio266987_track_titles,
                    R.array.Audio266987_track_descriptions, R.array.Audio266987_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so the list opens in the
                // modes last chosen.
                loadedBuilder.shuffleMode = getSavedShuffleMode();
                loadedBuilder.repeatMode = getSavedRepeatMode();
                loadedBuilder.className = getClass().getName();
                playlist = loadedBuilder.build();

                // Attaches the adapter and restores the saved scroll position.
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags; a recreation keeps the values restored
            // from the bundle. The refresh spinner restarts while an expansion is under way and
            // stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio266987_track_types, R.array.Audio266987_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio266987_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads in the content layout
        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Ads go into the content layout found by id.
        AdHelper.setupAds(this, contentLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme-derived colors first; onToolbarSwatchReady applies colors again with the toolbar's
        // text color.
        applyColors(-1);
    }

    /**
     * The codes are stored first so the rationale dialog and onActivityResult can resume the same
     * action. requestCode 1, 2 or 3 selects ringtone, notification or alarm, and trackIndex
     * selects the track. -1 in both means nothing is pending. After requestPermissions, the
     * answer comes through the permission-result callback, not through this method.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {

        // Stored before any branch so the rationale dialog's listener and
        // onRequestPermissionsResult can pick up the same action later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int writeStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without write access: when Android reports that a rationale should be shown, as after an
        // earlier refusal, a dialog explains the request and only its positive button asks for the
        // permission; otherwise the system request is made directly with requestCode.
        if (writeStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored code doubles as the permission request code, so
                                // onRequestPermissionsResult can match it against
                                // pendingRequestCode.
                                ActivityCompat.requestPermissions(Audio266987.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            }
                            // The empty negative case falls into default, so a refusal clears the
                            // pending action like any other button.
                            case DialogInterface.BUTTON_NEGATIVE: {
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };
                // Dismissal by back or an outside tap also drops the pending action.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: the code picks the RingtoneManager type, 1 for ringtone, 2
            // for notification, 3 for alarm; other codes do nothing.
            switch (requestCode) {
                case 1: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {

                }
            }
            // Cleared after running so a later permission result cannot repeat the action.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /** The answer to requestPermissions: a grant resumes the pending action, a refusal clears it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a result for the pending code counts. A grant re-enters checkStoragePermission,
        // which now finds the permission held and runs the action; an empty grantResults array, as
        // from an interrupted request, counts as a refusal. Results for other codes leave the
        // pending action alone.
        if (requestCode == pendingRequestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkStoragePermission(pendingRequestCode, pendingTrackIndex);
        } else if (requestCode == pendingRequestCode) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission passes with the system write-settings
        // screen. On return the permission is checked again; when granted and an action is
        // pending, the storage check follows, so both permissions are asked for in turn before the
        // sound is set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // User said no. Cancel pending command.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either forced into the toolbar with its icon or removed from the menu.
        if (shareShownAsAction) {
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

        // The refresh item exists only for expandable lists. If startRefreshAnimation ran before
        // the menu existed, progressPending makes the animation start now that the item is known.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the active shuffle and repeat modes
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Check marks follow the saved preferences rather than the playlist object, so they are
        // right before any playlist has loaded. SEQUENTIAL checks the off item; SHUFFLE or any
        // other mode checks the on item.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int modeId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                switch (mode) {
                    case SEQUENTIAL: {
                        modeId = R.id.shuffle_mode_off;
                        break;
                    }
                    case SHUFFLE:
                    default: {
                        modeId = R.id.shuffle_mode_on;
                        break;
                    }
                }
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        // OFF, ONE_TRACK and ALL_TRACKS check the off, single and all items; any other value
        // checks off.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int modeId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF: {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        boolean handled = false;

        switch (itemId) {
            // Saves the list position, then asks the PlaylistManager to rebuild the list;
            // PlaylistManagerReceiver swaps in the result when PLAYLIST_EXPANDED arrives.
            case R.id.refresh: {

                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Stop goes through startService with the action string the service itself reports;
            // with no bound service the item is still consumed but does nothing.
            case R.id.stop: {
                handled = true;

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // The share text comes from the first source that yields one: the service's
            // now-playing text wrapped in listening_to and followed by the track's url when
            // shareable; else the local current track through buildTrackLabel; else listening_to
            // with the app's name. For example, now-playing text "Tune" with shareable url "u"
            // gives listening_to("Tune") followed by " u".
            case R.id.share: {
                handled = true;

                String trackTitle = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title;

                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null) {
                        // Empty text or the no_track string counts as nothing playing.
                        if ((serviceTitle.length() > 0) && !serviceTitle.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, serviceTitle);
                        } else {
                            title = "";
                        }
                    } else {
                        title = "";
                    }

                    // Append the track's link if it can be shared
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        String url = currentItem.url;
                        // The url is appended even when the title is empty; the space is added
                        // only between two parts.
                        if (currentItem.hasShareableUrl()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += url;
                        }
                    }
                    trackTitle = title;
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        trackTitle = buildTrackLabel(playlist.getCurrentItem());
                    }
                }

                // Both branches can leave the text empty, for example a service with no track and
                // a playlist whose current index is -1.
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, shareSourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);

                startActivity(intent);

                break;
            }

            // The mode items share one block. After a shuffle item sets the mode, handled goes
            // back to false, so the item also reaches super. A repeat item is applied only when a
            // playlist exists; otherwise super gets it.
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_off: {

                handled = true;

                switch (itemId) {
                    case R.id.shuffle_mode_on: {

                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                        handled = false;
                        break;
                    }
                    case R.id.shuffle_mode_off: {

                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                        handled = false;
                        break;
                    }
                    case R.id.repeat_mode_all: {

                        if (playlist != null) {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        } else {
                            handled = false;
                        }
                        break;
                    }
                    case R.id.repeat_mode_single: {

                        if (playlist != null) {
                            // Set repeat mode
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        } else {
                            handled = false;
                        }
                        break;
                    }
                    case R.id.repeat_mode_off: {

                        if (playlist != null) {
                            // Set repeat mode
                            setRepeatMode(Playlist.RepeatMode.OFF, null);
                        } else {
                            handled = false;
                        }
                        break;
                    }
                }
                break;
            }
        }

        // Anything unhandled, including items not listed above, goes to the base class.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            // The default case sits first, but the two track info ids still match their own cases;
            // other ids are built by the base class.
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            // The inflated view is kept in trackInfoView, which onPrepareDialog fills and
            // onSaveInstanceState reads the scroll position from. Both the OK button and cancel
            // clear showingTrackInfo, so a later save records the dialog as closed.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(
                    this).setCancelable(true).setView(trackInfoView).setPositiveButton(
                    android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {

                // An indeterminate spinner while a lookup runs. Cancelling it cancels the task
                // with interruption allowed, forgets the item and removes the dialog, so the next
                // showDialog builds and prepares a fresh one; with no task running, cancel does
                // nothing more.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Views are filled only while the dialog is meant to be showing and its view
                // exists; the title falls back to track_has_no_title when null or empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist, album, year, Shoutcast status and description each use a heading, a
                    // line view and a text view. A null or empty value hides all three, so no bare
                    // heading is left; a value shows all three with the text set.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once laid out
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the pending layout, once
                                // the text has a height; trackInfoScrollY is 0 for a new lookup
                                // and the saved offset after recreation.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        resetTrackInfoScrollPosition(scrollView);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // onPrepareDialog runs on every showDialog for this id, so each call starts one
                // lookup for pendingItem. Live streams get an online query, assets an
                // AssetInfoTask on the opened file descriptor, and any other track a
                // StreamInfoTask on its url.
                AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream whose uri equals lastBadUrl skips the online query and goes
                    // straight to an info dialog built from ShoutcastInfo.empty(). Any other uri,
                    // including one after lastBadUrl has changed, starts a new OnlineInfoTask.
                    if (item.source.isLive()) {

                        if (hasNewHtml(item.url)) {
                            pendingItem = item;
                            TrackInfoCallback callback = new TrackInfoCallback(Audio266987.this, item);
                            OnlineInfoTask onlineInfoTask = new OnlineInfoTask(callback);
                            infoTask = onlineInfoTask;
                            // Kept in infoTask so the progress dialog's cancel and onDestroy can
                            // cancel it.
                            onlineInfoTask.execute(item.url);

                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        // One callback type serves both the asset and the remote-file lookups.
                        TrackMetadataCallback callback = new TrackMetadataCallback(Audio266987.this, item);
                        if (item.isAsset()) {

                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            infoTask = assetInfoTask;

                            AssetManager assetManager = getAssets();
                            // The asset path is relative to playlist.folder when one is set.
                            // For example, folder "music" and uri "a.mp3" open "music/a.mp3". A
                            // null or empty folder opens "a.mp3" as is. A lookup restored on recreation
                            // runs before the playlist has loaded again: the screen's folder is used then.
                            try {
                                String appLocalPath;

                                String trackPath = item.url;
                                String audioFolder = (playlist != null) ? playlist.folder : "Audio266987";
                                if ((audioFolder != null) && !"".equals(audioFolder)) {
                                    appLocalPath = audioFolder + "/" + trackPath;
                                } else {
                                    appLocalPath = trackPath;
                                }

                                AssetFileDescriptor afd = assetManager.openFd(appLocalPath);

                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoEmptyTask(Audio266987.this, item));
                                }
                            }
                        } else {
                            // Neither live nor an asset: the url itself goes to StreamInfoTask.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            infoTask = streamInfoTask;

                            streamInfoTask.execute(item.url);
                        }
                    }
                } else {

                    // Without a pending item, TrackInfoErrorTask is posted instead of starting a
                    // lookup.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(Audio266987.this));
                    }
                }
            }
        }
    }


    void showTrackInfo(final AudioItem item, final ShoutcastInfo entry) {

        // Cleared before posting, so a save that happens before the posted work runs already sees
        // no pending lookup.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog work is posted to the main-thread handler, so this method can be called
            // from a task callback on any thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null entry or the ShoutcastInfo.empty() object, compared by reference,
                    // gives the plain title and an empty Shoutcast section.
                    if ((entry != null) && (entry != ShoutcastInfo.empty())) {

                        // A song title goes under the track title with one blank line between:
                        // title "Radio" and song "Tune" become "Radio", an empty line, then
                        // "Tune", using the platform line separator.
                        String lineEnding = System.getProperty("line.separator");

                        if (entry.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnding + lineEnding + entry.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online when status is non-zero, otherwise offline; then
                        // current and unique listeners, peak, maximum and bitrate, each formatted
                        // by its string resource.
                        trackInfoShoutcast =
                                (entry.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineEnding +
                                        getString(R.string.metadata_current_listeners, entry.currentListeners, entry.uniqueListeners) + lineEnding +
                                        getString(R.string.metadata_peak_listeners, entry.peakListeners) + lineEnding +
                                        getString(R.string.metadata_max_listeners, entry.maxListeners) + lineEnding +
                                        getString(R.string.metadata_bitrate, entry.bitrate);
                    } else {

                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // The stream lookup supplies none of these, so they are cleared to hide
                    // sections a previous lookup filled; the description comes from the playlist
                    // item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the views instead of skipping
                    // them.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Called by the asset and URL lookups' callbacks (TrackMetadataCallback, TrackInfoEmptyTask)
     * as showTrackInfo does for a stream: the finished lookup is forgotten, so it is not saved and
     * restarted on recreation.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * The fields are set; showDialog(DIALOG_TRACK_INFO) then fills the views in onPrepareDialog.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * The new info opens scrolled to the top, as in showTrackInfo.
     */
    void updateTrackInfoPanel() {
        trackInfoScrollY = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and current track are written on every pause, before the activity can
        // be stopped or destroyed.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return from stopped: an EXPANDED status runs the
        // expansion again, a SAVED status reloads the file with a one-day max age, and any other
        // status leaves the list as it is.
        if (playlistExpandable) {

            AdHelper.resume();
            PlaylistStatus status = Audio266987_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {

        if (view != null) {

            final int id = view.getId();
            // Play hands the service this screen's playlist, resets its error count and asks it to
            // play the current track, or index 0 without a playlist. Nothing happens until the
            // service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.selnoren.app97.extra.TRACK_INDEX", trackIndex);
                    // PLAYER_TYPE 0, the same value onStart sends when binding.
                    intent.putExtra("com.selnoren.app97.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go through startService with the service's own action
                    // strings.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list it moves to the previous track itself and
                // reports back by broadcast. Otherwise only the local current index moves and the
                // list is redrawn; without a playlist a toast explains.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {

                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same scheme as previous; a local move passes AdvanceReason.MANUAL.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {

                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles on the saved mode rather than the playlist's field, so it works before a
                // playlist exists.
                Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();
                switch (currentRepeatMode) {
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
                }
            }
        }
    }

    /**
     * Yields "audio_event": "Audio" lowercased is "audio", and "_event" is appended.
     */
    private static String getAnalyticsEventName() {

        String analyticsEventName = "Audio";
        analyticsEventName = analyticsEventName.toLowerCase();
        analyticsEventName += "_event";
        return analyticsEventName;
    }


    private void resetTrackInfoScrollPosition(final ScrollView scrollView) {

        // Runs from the post in onPrepareDialog with the saved or reset trackInfoScrollY.
        scrollView.scrollTo(0, trackInfoScrollY);
    }

    /**
     * The result is the title followed by whichever of artist, album and year exist, then the uri
     * when it is shareable. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". Without a title, the uri is used alone. A non-empty result is passed through
     * listening_to; with nothing to describe it stays empty.
     */
    private String buildTrackLabel(AudioItem item) {

        String result = "";
        if (item != null) {
            String defaultResult = "";
            String title = item.title;
            // No title: a non-empty url becomes the whole label, without details or the shareable
            // check.
            if ((title == null) || (title.length() == 0)) {
                defaultResult = item.url;
                if ((defaultResult != null) && (defaultResult.length() > 0)) {
                    result = item.url;
                }
            } else {
                result = title;

                String artistName = item.artist;
                String albumTitle = item.album;
                String albumYear = item.year;

                boolean haveArtist = ((artistName != null) && (artistName.length() > 0));
                boolean haveAlbum = ((albumTitle != null) && (albumTitle.length() > 0));
                boolean haveYear = ((albumYear != null) && (albumYear.length() > 0));
                // Details join with ", " in artist, album, year order inside parentheses and
                // missing ones are left out, so title "Song" with only album "B" gives "Song (B)".
                if (haveArtist || haveAlbum || haveYear) {
                    result = result + " (";
                    if (haveArtist) {

                        result = result + artistName;
                        if (haveAlbum) {
                            result = result + ", " + albumTitle;
                        }
                        if (haveYear) {
                            result = result + ", " + albumYear;
                        }
                    } else if (haveAlbum) {

                        result = result + albumTitle;
                        if (haveYear) {
                            result = result + ", " + albumYear;
                        }
                    } else if (haveYear) {

                        result = result + albumYear;
                    }
                    result = result + ")";
                }

                // A shareable url follows after a space; result is non-empty here because the
                // title is.
                if (item.hasShareableUrl()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.url;
                }
            }
        }
        // Only a non-empty label is wrapped, so an empty result lets callers substitute the app
        // name.
        if (result.length() > 0) {
            result = getString(R.string.listening_to, result);
        }

        return result;
    }

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument; the
     * cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(
            android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Playback mode is read again on each start.
        playerType = PodcastPreferences.getPlaybackMode(this);

        // Binds to AudioService once per start; bindRequested prevents a repeat while the first
        // bind is pending, and BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.selnoren.app97.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selnoren.app97.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound unconditionally in onStop to
        // match.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // State, now-playing text, position, track change and error broadcasts from the player all
        // go to AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selnoren.app97.broadcast.STATE_CHANGED");
            filter.addAction("com.selnoren.app97.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selnoren.app97.broadcast.POSITION_CHANGED");
            filter.addAction("com.selnoren.app97.broadcast.TRACK_CHANGED");
            filter.addAction("com.selnoren.app97.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            AudioServiceReceiver receiver = new AudioServiceReceiver();
            if (receiver != null) {
                audioServiceReceiver = receiver;
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Outcomes of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selnoren.app97.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selnoren.app97.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            SetRingtoneReceiver receiver = new SetRingtoneReceiver();
            if (receiver != null) {
                ringtoneReceiver = receiver;
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // PlaylistManager outcomes for loading, saving and expanding this screen's list.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selnoren.app97.Audio266987.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selnoren.app97.Audio266987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selnoren.app97.Audio266987.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selnoren.app97.Audio266987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selnoren.app97.Audio266987.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
            if (receiver != null) {
                playlistReceiver = receiver;
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the first connection audioService is null and the seek bar is disabled;
        // playerConnection calls updateSeekBar again once bound.
        updateSeekBar();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Expandable lists are handed to the PlaylistManager for saving, unless it is already
        // saving or expanding.
        if (playlistExpandable && !Audio266987_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task checks isCancelled per item, so cancelling here ends its loop early and
        // skips its redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Guarded because unbinding a connection that was never bound throws; clearing both flags
        // lets the next onStart bind again.
        if (serviceBound || bindRequested) {

            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // With cacheService gone, the download and delete actions fall back to intents until the
        // next connection.
        unbindService(cacheConnection); cacheBound = false; cacheService = null;

        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the setters and updateSeekBar look them up again;
        // progressUpdater stops rescheduling once seekBar is null.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // A lookup still running is cancelled and the service reference dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally left empty
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Written only while a lookup is pending, so onCreate reads null otherwise.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise no
        // offset is stored and onCreate uses 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Refresh-spinner, refresh-item and expandability flags plus the title text survive
        // recreation.
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean canWriteSettings() {

        boolean result;
        // Settings.System.canWrite exists from Android 6.0 (API 23); on older versions no runtime
        // check is made and true is returned.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }


    /**
     * True for a non-null url that differs from lastBadUrl. A null url gives false, so
     * onPrepareDialog shows empty info instead of querying; with lastBadUrl null, every non-null
     * url gives true.
     */
    private boolean hasNewHtml(String url) {
        return ((url != null) && !url.equals(lastBadUrl));
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // The mode is applied to this activity's playlist and to the service's playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reshuffles the local list on every call, even when it was already
            // shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from the local one, so
            // lists that already share an order are not shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shouldShuffle;
                if (playlist != null) {
                    shouldShuffle = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    shouldShuffle = true;
                }
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes the preference before returning, so the getters read the new mode at once.
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }

        // Show toast
        if ((toastText != null) && (toastText.length() > 0)) {
            // The menu passes null, so menu changes show no toast.
            showToast(toastText);
        }
    }


    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SEQUENTIAL and any unknown mode draw the shuffle icon in the inactive
            // indicatorColor; SHUFFLE keeps the current icon and tints it with controlColor.
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {

                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {

                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The mode is applied to the service and to this activity's playlist
        if (audioService != null) {
            // The service and the local playlist both get the mode before the preference is
            // written.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }

        // Show toast
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF shows the repeat icon in indicatorColor; ONE_TRACK shows the repeat-one icon and
            // ALL_TRACKS the repeat icon, both in controlColor.
            switch (mode) {
                case OFF: {

                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {

                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {

                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {

                    indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String toastText) {

        if ((toastText != null) && (toastText.length() > 0)) {

            // Made once with empty text and reused; each call sets the new text and shows it
            // again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void applyColors(int toolbarColor) {
        // Update the color filters used for music controls
        if (toolbarColor == -1) {
            // -1 takes the text color of the style named by the toolbar_theme attribute; if the
            // theme names none, controlColor keeps its earlier value. Any other argument is used
            // as is.
            int styleId = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                controlColor = ThemeAttributes.getTextColor(ThemeAttributes.obtainTheme(this, styleId));
            }
        } else {
            controlColor = toolbarColor;
        }
        // indicatorColor starts equal to controlColor and becomes the theme's inactive variant of
        // it when a toolbar theme exists.
        indicatorColor = controlColor;

        // Derive the indicator color from the toolbar theme
        int styleId = ThemeAttributes.getThemeResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            indicatorColor = ThemeAttributes.getInactiveColor(ThemeAttributes.obtainTheme(this, styleId), controlColor);
        }

        // Play, pause, previous, next and the title and time texts take controlColor; the shuffle
        // and repeat indicators take indicatorColor until updateShuffleIndicator or
        // updateRepeatIndicator re-tints an active mode.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(controlColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(controlColor);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The group id picks the action and the item id carries the row position, matching how
        // onRowContextMenu adds entries. An item id of -1 carries no row and goes to the base
        // class.
        int groupId = item.getGroupId();
        int trackIndex = item.getItemId();

        boolean handled = false;

        if (trackIndex != -1) {

            handled = true;

            switch (groupId) {
                // Ringtone, notification and alarm share one path: with write-settings access the
                // storage check runs next, otherwise the write-settings dialog comes first and
                // onActivityResult continues. A disabled action is ignored but still reported as
                // handled.
                case 1: {
                    // Set ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    // Set notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    // Set alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }
                // Shares buildTrackLabel for that row, falling back to listening_to with the app's
                // name; a missing item or playlist gives a toast and no intent.
                case 4: {
                    // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {

                                String shareText = buildTrackLabel(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(
                                        R.string.listening_to, AppUtils.getAppName(this, shareSourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // pendingItem must be set before showDialog, because onPrepareDialog reads it to
                // start the lookup.
                case 6:
                    // Show track info
                    if (playlist != null) {

                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Group 11 falls into 12. autoPlay is true for 11 and false for 12, so 11
                // downloads and plays while 12 only queues. Live and non-downloadable items are
                // skipped; without a bound cache service the request goes as a DOWNLOAD intent.
                case 11: {
                    // Download (fallthrough)
                }
                case 12: {
                    // Queue for caching
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if ((selectedItem != null) && selectedItem.isDownloadable()) {

                            if (!selectedItem.source.isLive()) {
                                String uri = selectedItem.url;
                                boolean autoPlay = (groupId != 12);
                                if (cacheService != null) {
                                    cacheService.startDownload(uri, false, autoPlay);
                                } else {

                                    Intent intent = new Intent("com.selnoren.app97.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selnoren.app97.extra.FROM_URI", uri);
                                    intent.putExtra("com.selnoren.app97.extra.AUTOPLAY", autoPlay);
                                    startService(intent);
                                }

                                if (autoPlay) {
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13: {
                    // Cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the row's track through playTrack.
                case 14: {
                    handled = true;

                    playTrack(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    handled = true;

                    playTrack(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the service holds this list and the row is its
                // current track; auto-play is turned off first. The item counts as handled either
                // way.
                case 16: {
                    // Pause track
                    handled = true;
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.matches(servicePlaylist)) {
                                if (playlist.isCurrentTrack(trackIndex)) {

                                    audioService.errorCount = 0;
                                    audioService.setAutoPlay(false);
                                    handled = true;

                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                case 17: {
                    // Stop track
                    handled = true;
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.matches(servicePlaylist)) {
                                if (playlist.isCurrentTrack(trackIndex)) {

                                    audioService.errorCount = 0;
                                    audioService.setAutoPlay(false);
                                    handled = true;

                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                // For the service's current track of this list, the service seeks to 0 and the
                // cached progress is reset; for any other row only the cached progress is reset,
                // which needs the cache service. The list is redrawn when something changed.
                case 18: {
                    // Rewind to the beginning
                    handled = true;
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean needUpdate;
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (playlist.matches(servicePlaylist)) {
                                if (playlist.isCurrentTrack(trackIndex)) {

                                    audioService.errorCount = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        String uri = playlist.getItemUrl(trackIndex);
                                        cacheService.setProgress(uri, 0);
                                    }
                                    handled = true;
                                    needUpdate = true;
                                } else {
                                    if (cacheService != null) {
                                        cacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
                                        handled = true;
                                        needUpdate = true;
                                    } else {
                                        needUpdate = false;
                                    }
                                }
                            } else {

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
                                    handled = true;
                                    needUpdate = true;
                                } else {
                                    needUpdate = false;
                                }
                            }

                            if (needUpdate) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy, through the bound service or a DELETE intent when
                // unbound.
                case 19: {
                    // Delete download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            String uri = selectedItem.url;
                            if (cacheService != null) {

                                cacheService.deleteItem(uri);
                            } else {

                                Intent intent = new Intent("com.selnoren.app97.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selnoren.app97.extra.FROM_URI", uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Unknown groups go to the base class.
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }

            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {

        // External storage must be mounted; otherwise a toast names the sound type.
        boolean sdCardExists = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (sdCardExists) {
            if (playlist != null) {
                AudioItem item = null;
                // The index is validated before getItem, so a stale position gives the
                // could-not-get toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live streams cannot become a sound.
                    if (item.source.isLive()) {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhoneRadio = hasTelephony();
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds are set on any device.
                        if ((ringtoneType != RingtoneManager.TYPE_RINGTONE) || hasPhoneRadio) {

                            // SetRingtoneService gets the item, the playlist folder and the sound
                            // type; its outcome comes back as a RINGTONE_SET or ERROR broadcast to
                            // ringtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.selnoren.app97.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.selnoren.app97.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.selnoren.app97.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {

                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void expandPlaylist() {

        // The manager first receives, through setCurrentPlaylist, a playlist built only from this
        // screen's id, modes and class name, then an EXPAND intent with the ids of the four
        // resource arrays and the file name. SAVE_AFTER_EXPANDING asks it to save the result, so
        // the expanded branch of PlaylistManagerReceiver has no savePlaylist call.
        Intent intent = new Intent("com.selnoren.app97.Audio266987.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio266987_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = SHARED_PLAYLIST_NAME;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = getClass().getName();
        Playlist outPlaylist = builder.build();

        Audio266987_PlaylistManager.setCurrentPlaylist(outPlaylist);

        intent.putExtra("com.selnoren.app97.PlaylistManager.extra.FILES_RES_ID", R.array.Audio266987_track_files);
        intent.putExtra("com.selnoren.app97.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio266987_track_titles);
        intent.putExtra("com.selnoren.app97.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio266987_track_descriptions);
        intent.putExtra("com.selnoren.app97.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio266987_track_types);
        intent.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selnoren.app97.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        // Stored as in checkStoragePermission so onActivityResult can resume the action after the
        // settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {

                        // The system write-settings screen opens on this package's entry; its
                        // result returns to onActivityResult with code 50.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.selnoren.app97"));

                        startActivityForResult(intent, 50);

                        break;
                    }
                    // Cancel and any other button clear the pending action.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        // Show a dialog asking for permission to write system settings
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean hasTelephony() {

        // Assumes a radio when TelephonyManager is unavailable; PHONE_TYPE_NONE means the device
        // has none.
        boolean hasPhoneRadio = true; // Assume we have a phone radio
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            hasPhoneRadio = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhoneRadio;
    }

    private String getSoundTypeName(int type) {

        String result = "";
        // Maps the three RingtoneManager types to display names and throws for any other value;
        // every caller in this class passes one of the three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return result;
    }

    @Override
    public void onRowSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onRowContextMenu(ContextMenu menu, int position) {
        // Entries use the group ids onContextItemSelected switches on, with the row position as
        // item id. Only the info entry needs a non-null item, and the ringtone entry also needs a
        // phone radio.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {

                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationSoundEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {

        // Pause is shown only when the service is playing and holds this list; otherwise play is
        // shown. For example, a service playing another screen's list leaves play visible here.
        boolean isThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(final int position) {

        if (playlist != null) {
            // The local index is set first, so the list reflects the choice even when no service
            // is bound.
            playlist.setCurrentIndex(position);
        }

        int trackIndex = position;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The item comes from the adapter; without an adapter, an item or a service, nothing is
        // sent.
        AudioItem item = adapter != null ? ((AudioListAdapter)adapter).getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                intent.putExtra("com.selnoren.app97.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Nulling titleView makes updateSeekBar refresh the title from the service.
                titleView = null;

                // While the connection is not up, the same play intent is used to bind and
                // playerConnection updates the seek bar on connect; a bound service gets the
                // update now.
                if (!serviceBound) {

                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {

        // True when the service's list matches this screen's list, whether or not it is actually
        // playing.
        return ((audioService != null) && (playlist != null) &&
            playlist.matches(audioService.getPlaylist()));
    }

    private void updateSeekBar() {
        // Looked up on every call because onStop drops the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only while the service holds this list; with no track loaded the bar is
            // reset to 0.
            boolean playing = (audioService != null) && isPlayingThisPlaylist();
            if (playing) {
                seekBar.setEnabled(true);
                int currentPosition;
                if (audioService.hasTrack()) {
                    // Max is the duration, so progress and position share one scale; a -1 position
                    // or duration shows 0:00.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // While playing, progressUpdater runs 1000 ms later and keeps rescheduling
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags seek, and only while the
                // service holds this list; the time text follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {

                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled while the service holds another list or is not bound.
                seekBar.setEnabled(false);
            }
        }
    }

    private void refreshList() {

        // Set up the RecyclerView
        if (recyclerView != null) {
            // The adapter is created once and afterwards only given the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio266987));
            } else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((AudioListAdapter)adapter).setPlaylist(playlist);
                }
            }
            // Scrolls to listIndex from this activity's private preferences, written by
            // saveListState; 0 when never saved.
            SharedPreferences listPrefs = getPreferences(MODE_PRIVATE);
            if (listPrefs != null) {
                int listIndex = listPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or paused on a list
            // that does not match; a service playing, or paused on this list, is left alone.
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean inSync = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !inSync)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        // Read the saved mode from preferences, falling back to the playlist or the service

        Playlist.RepeatMode mode = null;

        // Reads the stored enum name, OFF by default; a stored name that is not a constant makes
        // valueOf throw. The fallbacks below run only when the preferences object is null.
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            String saved = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(saved);
        }
        if (mode == null) {
            // Should not happen
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Read the saved mode from preferences, falling back to the playlist or the service

        Playlist.ShuffleMode mode = null;

        // Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default.
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            String saved = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (mode == null) {
            // This shouldn't happen
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void saveListState() {

        if (layoutManager != null) {

            // NO_POSITION, returned when no row is completely visible or the list is empty, is
            // stored as 0.
            int currentItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentItem == RecyclerView.NO_POSITION) {
                currentItem = 0;
            }

            SharedPreferences listPrefs = getPreferences(MODE_PRIVATE);
            if (listPrefs != null) {
                SharedPreferences.Editor editor = listPrefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", currentItem);

                    // playerState and currentTrack are stored only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void startRefreshAnimation() {

        // Expanding the refresh item's action view shows the spinner; without the item the request
        // is remembered in progressPending.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared whether or not the item exists, so a deferred start is dropped too.
        progressPending = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.selnoren.app97.Audio266987.PlaylistManager.action.SAVE", null, this, Audio266987_PlaylistManager.class);
        intent.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list is handed over through setCurrentPlaylist before the SAVE intent is sent.
        Audio266987_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isCachedFile(String filename) {

        boolean result = false;
        // False when the cache service is unbound or the name is empty; otherwise checks that the
        // path the cache service gives for the name exists.
        if ((cacheService != null) && (filename != null) && (filename.length() > 0)) {
            File file = new File(cacheService.getPath(filename));
            result = file.exists();
        }
        return result;
    }

    private void loadPlaylist(long maxAge) {

        // Asks the manager to load PLAYLIST_FILENAME no older than maxAge; the outcome arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
        Intent intent = new Intent("com.selnoren.app97.Audio266987.PlaylistManager.action.LOAD", null, this, Audio266987_PlaylistManager.class);
        intent.putExtra("com.selnoren.app97.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selnoren.app97.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void syncServicePlaylist(Playlist newPlaylist) {

        // Both callers assign newPlaylist to playlist before calling, so the comparisons below
        // test the service's list against the new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetComparison();
                // When the service's list differs from this one and does not even match it, the
                // service plays something else and is left untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise that item is searched in the new list, first as an item,
                    // then by url. For example, a current track that moved from index 3 to 5 is
                    // found at 5.
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied so the new list reflects playing or paused.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service had no list, which simply takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's list, so another
            // screen's playback does not change this one.
            if (isPlayingThisPlaylist()) {

                if ("com.selnoren.app97.broadcast.STATE_CHANGED".equals(action)) {

                    String stateName = intent.getStringExtra("com.selnoren.app97.extra.STATE");
                    // The state extra must name a PlayerState constant, or valueOf throws.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the time to 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null)) {

                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        }
                        // Playing refreshes the seek bar, which also restarts progressUpdater.
                        case Playing: {

                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if ((blinkTimer != null) && (currentTimeView != null)) {

                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }
                        // Paused sets the current time blinking.
                        case Paused: {

                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {

                                blinkTimer.start();
                            }
                            break;
                        }
                        // Stopped resets the bar and the time and blanks the title unless it
                        // already shows the no_track text.
                        case Stopped: {
                            // Reset the display
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) && (currentTimeView != null)) {

                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }

                    // Rows are redrawn after any state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.selnoren.app97.broadcast.POSITION_CHANGED".equals(action)) {

                    // Moves the bar and the time; nothing happens before the seek bar has been
                    // found.
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.selnoren.app97.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);

                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    }
                } else if ("com.selnoren.app97.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String text = intent.getStringExtra(
                        "com.selnoren.app97.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While the service is stopped, non-empty text is
                    // replaced by an empty title unless the current title is null or the no_track
                    // text.
                    if ((text == null) || (text.length() == 0)) {
                        // Show the no-track text when there is nothing to show
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                                if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.selnoren.app97.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.selnoren.app97.broadcast.ERROR".equals(action)) {

                    String errorMessage = intent.getStringExtra(
                        "com.selnoren.app97.extra.ERROR_MESSAGE");
                    // An error message replaces the title; a broadcast without one changes
                    // nothing.
                    if (errorMessage != null) {

                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    private void setTrackTitle(String title) {

        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {

        // Looked up on first use and cached; setTotalTimeText does the same.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.selnoren.app97.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selnoren.app97.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder exposes a reference to the service object, read once on connect.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Points the cache service at this screen's cache file.
            cacheService.requestCacheFile("Audio266987_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            cacheLoader = null;
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {

            // Connecting makes commands possible; the seek bar is refreshed, and a paused service
            // sets the time blinking.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            AudioService.PlayerState state = audioService.getPlayerState();
            if (state == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Sync the local playlist with the service's playlist
            if ((playlist != null) && (audioService != null)) {

                // A non-empty service list that matches this one is adopted as the local list, so
                // both share one object with the same index and order. A missing or empty service
                // list is replaced by the local one; a non-empty list that does not match is left
                // alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {

                        playlist = servicePlaylist;

                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((AudioListAdapter)adapter).setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh starts track 0.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Update the shuffle and repeat indicators
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            // The indicators follow the saved modes.
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        public void onServiceDisconnected(ComponentName name) {

            // Only the flag changes; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.selnoren.app97.Audio266987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Taken before the list is swapped: true when the service has no list or its list
                // matches the old local one.
                boolean inSync = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The new list comes from the manager, and the saved modes override whatever it
                // carries.
                Playlist newPlaylist = Audio266987_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // The loaded list is handed back to the manager for saving.
                    savePlaylist();
                    // In sync, the service gets the new object even where syncServicePlaylist
                    // returned early.
                    if (inSync) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();

                    // A paused service on this list restarts the blink.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                        (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.selnoren.app97.Audio266987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Ask the Playlist Manager to expand the playlist.
                expandPlaylist();
            } else if ("com.selnoren.app97.Audio266987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as the loaded case, without the save, since the expansion request
                // asked the manager to save.
                boolean inSync = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio266987_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (inSync) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The refresh spinner stops whether or not a list arrived.
                stopRefreshAnimation();
            } else if ("com.selnoren.app97.Audio266987.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.selnoren.app97.Audio266987.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Make sure there's an extra in the intent
                String extra = intent.getStringExtra("com.selnoren.app97.PlaylistManager.extra.STATUS");
                // The status names a PlaylistStatus constant; only ERROR_EXPANDING has an effect,
                // stopping the spinner.
                if (extra != null) {
                    // See which error response we got
                    PlaylistStatus status;
                    status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the playlist on an AsyncTask worker thread. owner must be
     * assigned before execute, since doInBackground and onPostExecute read it without a check. The
     * result says whether any record changed; onPostExecute redraws the rows only then and only
     * when not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio266987 owner;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean keepDownloads;
            boolean autoDownload;
            boolean changed = false;
            AudioItem item;
            int count;
            boolean isCurrentTrack;
            boolean isCurrentPlaylist;
            String uri;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                keepDownloads = CachePreferences.keepDownloads();
                autoDownload = CachePreferences.autoDownload();

                AudioItem currentTrack = null;

                if (owner.audioService != null) {

                    // When the service holds another list, AudioItem.empty() is used as the
                    // current track.
                    isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentTrack = owner.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked per item so onStop's cancel ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        item = owner.playlist.getItem(i);
                        if (item != null) {
                            uri = item.url;

                            isCurrentTrack = item.isSameAs(currentTrack);

                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {

                                    // A downloaded record is kept only when keepDownloads is true and
                                    // the file exists. With keepDownloads false, every downloaded entry
                                    // is marked not downloaded.
                                    boolean isNotCached = !(keepDownloads && owner.isCachedFile(uri));
                                    if (isNotCached) {

                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live tracks start
                                // downloading with the same false flag the context menu passes to
                                // queue without playing.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {

                                    if (item.isDownloadable()) {
                                        if (!item.source.isLive()) {
                                            owner.cacheService.startDownload(item.url, false, false);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A playing or streaming record that is not the service's
                                    // current track of this list is set to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {

                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (isCurrentPlaylist) {
                                if (isCurrentTrack) {

                                    if (owner.audioService.isPlaying()) {

                                        if (owner.audioService.isStreaming()) {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (owner.audioService.isPaused()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled.
                    count = owner.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        item = owner.playlist.getItem(i);
                        if (item != null) {
                            uri = item.url;
                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isNotCached = !(keepDownloads && owner.isCachedFile(uri));
                                    if (isNotCached) {

                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean boolResult = (Boolean)result;
            // A cancelled task skips the redraw.
            if (!isCancelled()) {
                if (boolResult) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Each run flips the current time between visible and invisible. The Paused state starts it;
     * the other states stop it and force the time visible, so it is not left hidden.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {

                    currentTimeView.setVisibility(View.VISIBLE);
                } else {

                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the bar and time to the service's position and, while playing, reschedules itself 1000
     * ms later; a position of -1 shows 0:00. Once playback stops, or seekBar is null after onStop,
     * it stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {

                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {

                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
