/*
 * Abstract base for screen tests: each subclass passes its activity class, and every test here
 * runs against that screen through ScreenHost, which runs the services the screen starts or binds.
 * The helpers act as a user would (click, menu, tap a row, pick a context-menu entry), and most
 * end with host.settle(), so assertions see the screen after service starts and looper work have
 * finished. Track info lookups run on AsyncTask's serial executor, and finishLookup waits for them
 * by queuing an empty task behind them. ManagedDialogs lets Activity's own managed-dialog code
 * run, which the recreation test depends on.
 */
package com.selnoren.app97;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs every screen offers, each from the screen's launch through ScreenHost, and what
 * a user does on a screen: views, menus, rows, dialogs. Each screen's test class runs these on its screen
 * and adds its own rules. Every screen's playlist is assets 0 and 1, a URL 2, a stream 3 and a podcast's episodes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public abstract class ScreenTest<T extends AndromoActivity> {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new test instance per test, so each test gets its own host and its own
	 * service instances.
	 */
	final ScreenHost host = new ScreenHost();
	private final Class<T> type;
	/** The screen's name: its preferences, its asset folder and the prefix of its resources. */
	final String name;
	ActivityController<T> controller;
	T screen;
	ShoutcastPage page;

	ScreenTest(Class<T> type) {
		this.type = type;
		// The simple class name is taken as is, so a screen's preferences, assets and resources
		// must use its class name.
		name = type.getSimpleName();
	}

	@After
	public void tearDown() {
		// page is set only by serveStream, and stopping it frees its loopback port;
		// DataSource.reset clears the descriptor transform that tagAsset installs.
		if (page != null) page.stop();
		DataSource.reset();
	}

	void launch() {
		controller = host.launch(type);
		screen = controller.get();
	}

	void recreate() {
		// recreate() replaces the activity instance, so screen is read again before settling.
		controller.recreate();
		screen = controller.get();
		host.settle();
	}

	int resource(String suffix, String kind) {
		// Looks up a resource named from the screen name plus a suffix, such as
		// <name>_activity_title; getIdentifier gives 0 when no such resource exists.
		return app.getResources().getIdentifier(name + suffix, kind, app.getPackageName());
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.settle();
	}

	RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	View row(int position) {
		// Scrolling first makes the RecyclerView bind the row; findViewHolderForAdapterPosition
		// returns null for a row that isn't laid out.
		list().scrollToPosition(position);
		host.settle();
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	void tap(int position) {
		row(position).performClick();
		host.settle();
	}

	AudioItem item(int position) {
		return ((AudioListAdapter) list().getAdapter()).getItem(position);
	}

	AudioService player() {
		return host.service(AudioService.class);
	}

	SharedPreferences preferences(String file) {
		return app.getSharedPreferences(file, Context.MODE_PRIVATE);
	}

	/** Long-presses a row and picks the context-menu entry with that title, as a user would. */
	void contextMenu(int position, int title) {
		row(position).performLongClick();
		// The long press has to show the context menu as an AlertDialog; entries are matched by
		// text against the title resource.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = menu.getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (entries.getItemAtPosition(i).toString().equals(app.getString(title))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no entry " + app.getString(title));
	}

	/** Track info on a row: the waiting dialog, then, once the lookup is done, the latest dialog. */
	Dialog trackInfo(int position) throws Exception {
		contextMenu(position, R.string.audio_context_menu_track_info);
		// The progress dialog has to be the latest dialog before the lookup finishes.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		return finishLookup();
	}

	/** Lets the running lookups finish (they run one after another) and their results reach the screen. */
	Dialog finishLookup() throws Exception {
		// An empty task queued on the serial executor completes only after every task queued
		// before it, so waiting on it for up to 10 seconds waits for the pending lookups; settle
		// then delivers their results to the screen.
		FutureTask<Void> after = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get(10, TimeUnit.SECONDS);
		host.settle();
		return ShadowDialog.getLatestDialog();
	}

	/** A text of the info dialog, or null when it is hidden. */
	static String field(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Tags an asset of the screen's folder as the screen opens it (the same asset lies at the same offset of the package). */
	DataSource tagAsset(String file, String artist) throws Exception {
		// The transform turns a descriptor into asset@offset, so the DataSource the screen builds
		// when it opens the same asset equals this one and finds the added metadata.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = app.getAssets().openFd(name + "/" + file);
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		return source;
	}

	static DataSource url(String url) {
		return DataSource.toDataSource(url, new HashMap<String, String>());
	}

	/** Serves a Shoutcast status page on the loopback and points the stream row at it. */
	void serveStream(int code, String body) throws Exception {
		page = new ShoutcastPage(code, body);
		// Changes the url field of the adapter's item at position 3, the stream row.
		item(3).url = page.streamUrl;
	}

	/** The next activity the screen started with that action, passing over the others. */
	Intent started(String action) {
		Intent intent;
		// Started activities are taken in order and those with other actions are dropped; running
		// out fails the assertion with the action as message.
		do {
			intent = shadowOf(screen).getNextStartedActivity();
		} while (intent != null && !action.equals(intent.getAction()));
		assertNotNull(action, intent);
		return intent;
	}

	String shared() {
		Intent send = started(Intent.ACTION_SEND);
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private void writeSettings(int mode) {
		// Sets the write-settings app-op for this app's uid and package.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/** Picks a sound entry on a row, allows writing the settings and the storage, and checks what reaches SetRingtoneService. */
	void setsAsSound(int position, int entry, int ringtoneType) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MODE_ERRORED at first makes the screen send the user to MANAGE_WRITE_SETTINGS; the op is
		// then allowed before the result comes back, as if the user had granted it there.
		writeSettings(AppOpsManager.MODE_ERRORED);
		contextMenu(position, entry);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent settings = started(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		writeSettings(AppOpsManager.MODE_ALLOWED);
		// receiveResult delivers the settings activity's result as Android does when the user
		// returns.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// The storage permission is granted before the callback runs, so the screen's own
		// permission check after the callback passes.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		// The next started service has to be SetRingtoneService carrying the row's item, the
		// screen's folder and the ringtone type; the default of -1 fails the last check when the
		// extra is missing.
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(item(position).title, ((AudioItem) set.getParcelableExtra("com.selnoren.app97.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals(name, set.getStringExtra("com.selnoren.app97.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(ringtoneType, set.getIntExtra("com.selnoren.app97.SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void opensWithItsTitleControlsRowsAndTheSavedListPosition() {
		// listIndex in the screen's own preferences is the saved list position; the launch has to
		// scroll to it, which is checked below as the first visible row.
		preferences(name).edit().putInt("listIndex", 2).commit();
		launch();
		assertEquals(app.getString(resource("_activity_title", "string")), screen.getSupportActionBar().getTitle());
		assertTrue(screen.findViewById(R.id.music_controls) instanceof LinearLayout);
		assertTrue(shown(R.id.play));
		String[] titles = app.getResources().getStringArray(resource("_track_titles", "array"));
		assertEquals(6, list().getAdapter().getItemCount()); // four tracks and the podcast's two episodes
		assertEquals(titles[3], item(3).title);
		assertEquals(2, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
		assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void aTappedRowPlaysAndTheButtonsActOnTheService() {
		launch();
		tap(0);
		assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
		assertEquals(item(0).title, text(R.id.track_title));
		assertTrue(row(0).isActivated());
		assertFalse(row(1).isActivated());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		// ScreenHost makes every source last 60000 ms, hence "1:00" and a seek bar maximum of
		// 60000.
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		// Idling the main looper for two seconds moves the clock, so the current time reads 0:02
		// and the progress reaches at least 2000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("0:02", text(R.id.time_current));
		assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);

		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, player().getPlayerState());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
		click(R.id.next);
		assertEquals(item(1).title, text(R.id.track_title));
		click(R.id.prev);
		assertEquals(item(0).title, player().getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatReachThePlaylistTheServiceAndThePreferences() {
		launch();
		// Shuffle and repeat modes are stored in the shared AudioActivity preferences file, not in
		// the screen's own file.
		SharedPreferences modes = preferences("com.selnoren.app97.AudioActivity");
		// One click on the shuffle indicator gives SHUFFLE; one click on the repeat indicator then
		// gives ONE_TRACK, with its toast and icon.
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, ((Playlist) ReflectionHelpers.getField(screen, "playlist")).shuffleMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

		// The options menu sets the modes directly, whatever the indicators show.
		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, ((Playlist) ReflectionHelpers.getField(screen, "playlist")).repeatMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
		assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
		assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void optionsMenuSharesStopsGoesToTheCurrentTrackAndRefreshes() {
		launch();
		menu(R.id.share);
		// Before any track plays, the shared text names the app; after a tap it names the track.
		assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), shared());
		tap(0);
		menu(R.id.share);
		assertEquals(app.getString(R.string.listening_to, item(0).title), shared());

		menu(R.id.stop);
		assertTrue(player().isStopped());
		// After stop there is no current track, so going to it shows a toast instead.
		menu(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// The refresh item's action view stays expanded while the reload runs and collapses once
		// settle lets it finish; the manager's stored status then reads SAVED.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals("SAVED", preferences("com.selnoren.app97." + name + ".PlaylistManager").getString("STATUS", null));
	}

	@Test
	public void rowMenuShowsTrackInfoSharesTheRowAndSetsItAsASound() throws Exception {
		launch();
		// Metadata is prepared for three rows: an artist for the first asset, an album for the URL
		// row, and a status page for the stream row.
		tagAsset("silence_1.wav", "Asset Artist");
		ShadowMediaMetadataRetriever.addMetadata(url(item(2).url), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Url Album");
		serveStream(200, ShoutcastPage.STATUS);

		Dialog info = trackInfo(0);
		assertEquals(item(0).title, field(info, R.id.title_text));
		assertEquals("Asset Artist", field(info, R.id.artist_text));
		// A field the lookup found nothing for stays hidden, which field reports as null.
		assertNull(field(info, R.id.album_text));
		info.cancel();
		assertEquals("Url Album", field(trackInfo(2), R.id.album_text));
		info = trackInfo(3);
		// The stream's title comes from the status page's current song, and the status text starts
		// with the online string and includes the 128 bitrate.
		assertTrue(field(info, R.id.title_text).endsWith("Band - Song"));
		assertTrue(field(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
		assertTrue(field(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));

		setsAsSound(1, R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM);
		contextMenu(2, R.string.audio_context_menu_share);
		assertTrue(shared().startsWith(app.getString(R.string.listening_to, item(2).title)));
	}

	@Test
	public void recreationKeepsThePendingLookupTheInfoDialogAndTheStatusText() throws Exception {
		launch();
		tap(1);
		menu(R.id.stop);
		assertEquals("", text(R.id.track_title)); // the Stopped state blanks it; the layout says "No track"
		tagAsset("silence_1.wav", "Asset Artist");
		CountDownLatch hold = new CountDownLatch(1); // keeps the lookup pending: the lookups run one after another
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		// The request leaves a progress dialog open and a lookup queued behind the held task.
		contextMenu(0, R.string.audio_context_menu_track_info);

		// After recreation while the lookup waits, the new activity has to show the progress
		// dialog again and keep the title blank.
		recreate();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals("", text(R.id.track_title));
		hold.countDown();
		Dialog info = finishLookup();
		// The finished lookup's dialog belongs to the new activity, not the destroyed one.
		assertEquals(screen, info.getOwnerActivity());
		assertEquals("Asset Artist", field(info, R.id.artist_text));

		// A second recreation has to restore the info dialog itself, with its fields, through
		// Activity's saved managed dialogs.
		recreate();
		info = ShadowDialog.getLatestDialog();
		assertEquals(screen, info.getOwnerActivity());
		assertTrue(info.isShowing());
		assertEquals(item(0).title, field(info, R.id.title_text));
		assertEquals("Asset Artist", field(info, R.id.artist_text));
	}

	@Test
	public void aStreamWithoutAStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
		launch();
		// A 404 means there is no status page, so the info shows the row's title and hides the
		// status text.
		serveStream(404, "no status page");
		Dialog info = trackInfo(3);
		assertEquals(item(3).title, field(info, R.id.title_text));
		assertNull(field(info, R.id.shoutcast_text));
		info.cancel();
		contextMenu(3, R.string.audio_context_menu_track_info);
		assertEquals(item(3).title, field(finishLookup(), R.id.title_text));
		// The second info request on the same stream must not fetch the page again, so the server
		// sees one hit in all.
		assertEquals(1, page.hits.get());
	}
}
