package com.selnoren.app97;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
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

/** The Audio266304 screen's jobs (JOBS.md 1-6), each from the screen's launch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio266304Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ScreenHost host = new ScreenHost();
	private ActivityController<Audio266304> controller;
	private Audio266304 screen;
	private ShoutcastPage page;

	@Before
	public void launch() {
		controller = host.launch(Audio266304.class);
		screen = controller.get();
	}

	@After
	public void tearDown() {
		if (page != null) page.stop();
		DataSource.reset();
	}

	private View view(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id) {
		view(id).performClick();
		host.settle();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.settle();
	}

	private void tap(int position) {
		list().findViewHolderForAdapterPosition(position).itemView.performClick();
		host.settle();
	}

	private RecyclerView list() {
		return (RecyclerView) view(R.id.recycler);
	}

	private Playlist playlist() {
		return ReflectionHelpers.getField(screen, "playlist");
	}

	/** Long-presses a row and picks the context-menu entry of that group (6 info, 1-3 sounds, 4 share). */
	private void rowMenu(int position, int group) {
		list().scrollToPosition(position);
		host.settle();
		list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			if (((MenuItem) entries.getAdapter().getItem(i)).getGroupId() == group) {
				shadowOf(entries).performItemClick(i);
			}
		}
	}

	/** Lets the running lookup finish and its result reach the screen. */
	private void finishLookup() throws Exception {
		AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(screen, "infoTask");
		task.get(10, TimeUnit.SECONDS);
		host.settle();
	}

	private String infoText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private void writeSettings(int mode) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	private String sharedText() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Serves a Shoutcast 7.html page on the loopback and points the live stream row at it. */
	private void serveShoutcast() throws Exception {
		page = new ShoutcastPage(200, ShoutcastPage.STATUS);
		playlist().getItem(3).url = page.streamUrl;
	}

	@Test
	public void opensWithItsTitleControlsRowsAndSavedListPosition() {
		assertEquals(screen.getString(R.string.Audio266304_activity_title), screen.getSupportActionBar().getTitle());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		String[] titles = screen.getResources().getStringArray(R.array.Audio266304_track_titles);
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], ((AudioListAdapter) list().getAdapter()).getItem(i).title);
		}
		assertEquals(titles[0], ((TextView) list().getChildAt(0).findViewById(R.id.title_text)).getText().toString());

		controller.pause().stop().destroy();
		app.getSharedPreferences("Audio266304", Context.MODE_PRIVATE).edit().putInt("listIndex", 2).commit();
		screen = host.launch(Audio266304.class).get();
		assertEquals(2, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
	}

	@Test
	public void aTappedRowPlaysAndTheButtonsActOnTheService() {
		AudioService service = host.service(AudioService.class);
		tap(0);
		assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
		assertEquals("Silence One", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(60000, ((SeekBar) view(R.id.seekbar)).getMax());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("0:02", text(R.id.time_current));
		assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() >= 2000);

		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
		click(R.id.next);
		assertEquals("Silence Two", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Silence One", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatReachThePlaylistTheServiceAndThePreferences() {
		AudioService service = host.service(AudioService.class);
		SharedPreferences prefs = app.getSharedPreferences("com.selnoren.app97.AudioActivity", Context.MODE_PRIVATE);
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageButton) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void optionsMenuSharesStopsGoesToTheCurrentTrackAndRefreshes() {
		String appName = screen.getString(R.string.app_name);
		menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, appName), sharedText());
		tap(0);
		menu(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Silence One"), sharedText());

		menu(R.id.stop);
		assertTrue(host.service(AudioService.class).isStopped());
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		MenuItem refresh = ReflectionHelpers.getField(screen, "refreshItem");
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio266304_PlaylistManager.getStatus(screen));
	}

	@Test
	public void rowMenuShowsAnAssetsTagsSharesTheRowAndSetsItAsAlarm() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		rowMenu(0, 6);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		finishLookup();
		assertEquals("Silence One", infoText(R.id.title_text));
		assertEquals("Artist", infoText(R.id.artist_text));

		rowMenu(1, 4);
		assertTrue(sharedText().startsWith(screen.getString(R.string.listening_to, "Silence Two")));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		rowMenu(1, 3);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		Intent set = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Silence Two", ((AudioItem) set.getParcelableExtra("com.selnoren.app97.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio266304", set.getStringExtra("com.selnoren.app97.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.selnoren.app97.SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void aStreamShowsItsShoutcastStatusAndAFailedUrlLookupToasts() throws Exception {
		serveShoutcast();
		rowMenu(3, 6);
		finishLookup();
		assertTrue(infoText(R.id.title_text).endsWith("Band - Song"));
		assertTrue(infoText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		ShadowDialog.getLatestDialog().cancel();

		String url = playlist().getItem(2).url;
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()), new IllegalArgumentException());
		rowMenu(2, 6);
		finishLookup();
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recreationBringsBackTheInfoDialogThePendingLookupAndTheStatusText() throws Exception {
		tap(0);
		menu(R.id.stop);
		assertEquals("", text(R.id.track_title)); // the Stopped state blanks it; the layout says "No track"

		CountDownLatch answer = new CountDownLatch(1);
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				answer.await(10, TimeUnit.SECONDS); // the tags are read while the screen is recreated
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return "asset";
		});
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		rowMenu(1, 6);
		controller.recreate();
		screen = controller.get();
		host.settle();
		assertEquals("", text(R.id.track_title));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		answer.countDown();
		finishLookup();
		assertEquals("Artist", infoText(R.id.artist_text));

		controller.recreate();
		screen = controller.get();
		host.settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Silence Two", infoText(R.id.title_text));
		assertEquals("Artist", infoText(R.id.artist_text));
	}
}
