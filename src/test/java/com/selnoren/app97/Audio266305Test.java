package com.selnoren.app97;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio266305Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ScreenHost host = new ScreenHost();
	private ActivityController<Audio266305> controller;
	private Audio266305 screen;
	private ShoutcastPage page;

	@After
	public void stopServer() {
		if (page != null) page.stop();
	}

	private void launch() {
		controller = host.launch(Audio266305.class);
		screen = controller.get();
		layout();
	}

	private void layout() {
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 500);
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private View row(int position) {
		list().scrollToPosition(position);
		layout();
		return list().getLayoutManager().findViewByPosition(position);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	private void menu(int id) {
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		host.settle();
	}

	/** Long-presses a row and picks the context menu entry with that title, as a user would. */
	private void contextMenu(int position, int titleId) {
		row(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = menu.getListView();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			if (screen.getString(titleId).equals(entries.getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				host.settle();
				return;
			}
		}
		throw new AssertionError("no entry " + screen.getString(titleId));
	}

	private AudioService player() {
		return host.service(AudioService.class);
	}

	private SharedPreferences modes() {
		return app.getSharedPreferences("com.selnoren.app97.AudioActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void opensWithItsTitleAndRowsAtTheSavedListPosition() {
		app.getSharedPreferences("Audio266305", Context.MODE_PRIVATE).edit().putInt("listIndex", 5).commit();
		launch();

		assertEquals("Audio 266305", screen.getSupportActionBar().getTitle());
		assertEquals(6, list().getAdapter().getItemCount());
		assertEquals(3, ((LinearLayoutManager) list().getLayoutManager()).findFirstVisibleItemPosition());
		assertEquals("Silence One", ((TextView) row(0).findViewById(R.id.title_text)).getText());
		assertEquals(PlaylistStatus.SAVED, Audio266305_PlaylistManager.readStatus(screen));
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollowTheService() {
		launch();
		row(0).performClick();
		host.settle();

		assertTrue(player().isPlaying());
		assertEquals("Silence One", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

		click(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(player().isPlaying());
		click(R.id.next);
		assertEquals("Silence Two", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Silence One", player().getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatReachThePlaylistTheServiceAndThePreferences() {
		launch();
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());

		menu(R.id.repeat_mode_all);
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
	}

	private String shared() {
		menu(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void optionsMenuSharesStopsGoesToTheTrackAndRefreshes() {
		launch();
		assertEquals("Listening to Audio Player", shared());
		row(0).performClick();
		host.settle();
		assertEquals("Listening to Silence One", shared());

		menu(R.id.stop);
		assertTrue(player().isStopped());
		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

		Menu options = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		options.performIdentifierAction(R.id.refresh, 0);
		assertTrue(options.findItem(R.id.refresh).isActionViewExpanded());
		host.settle();
		assertFalse(options.findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Audio266305_PlaylistManager.readStatus(screen));
	}

	/** Serves a Shoutcast status page and points the stream row at it; counts the page's requests. */
	private AtomicInteger serveStream(int code) throws Exception {
		page = new ShoutcastPage(code, ShoutcastPage.STATUS);
		((AudioListAdapter) list().getAdapter()).getItem(3).url = page.streamUrl;
		return page.hits;
	}

	/** Picks track info on a row and lets its lookup finish; returns the info dialog's text of that id. */
	private String trackInfo(int position, int id) throws Exception {
		contextMenu(position, R.string.audio_context_menu_track_info);
		if (screen.trackInfoTask != null) {
			screen.trackInfoTask.get(10, TimeUnit.SECONDS);
		}
		host.settle();
		return dialogText(id);
	}

	private String dialogText(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/** Gives an asset track of the screen's folder an artist tag (the retriever sees an asset by its offset). */
	private void tagAsset(String file, String artist) throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor asset = app.getAssets().openFd("Audio266305/" + file);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		asset.close();
	}

	@Test
	public void rowMenuShowsTrackInfoSharesTheRowAndSetsItAsASound() throws Exception {
		launch();
		tagAsset("silence_1.wav", "Asset Artist");
		DataSource url = DataSource.toDataSource("http://www.example.com/audio/episode.mp3", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Url Album");
		serveStream(200);

		assertEquals("Asset Artist", trackInfo(0, R.id.artist_text));
		assertEquals("Url Album", trackInfo(2, R.id.album_text));
		assertEquals("Live stream\n\nBand - Song", trackInfo(3, R.id.title_text));
		assertTrue(trackInfo(3, R.id.shoutcast_text).startsWith("Online\nListeners: 3 (7 unique)\n"));

		String episode = ((AudioListAdapter) list().getAdapter()).getItem(4).url;
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(episode, new HashMap<String, String>()), new IllegalArgumentException());
		assertEquals("The stream is unavailable.", trackInfo(4, R.id.shoutcast_text));

		contextMenu(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Silence Two", shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TEXT));

		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE); // write settings: denied, then granted
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		contextMenu(0, R.string.audio_context_menu_ringtone);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent ringtone = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
		assertEquals("Silence One", ((AudioItem) ringtone.getParcelableExtra("com.selnoren.app97.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio266305", ringtone.getStringExtra("com.selnoren.app97.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra("com.selnoren.app97.SetRingtoneService.RINGTONE_TYPE", -1));

		contextMenu(1, R.string.audio_context_menu_alarm_sound);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void recreatingKeepsTheInfoDialogThePendingLookupAndTheStatusText() throws Exception {
		launch();
		row(0).performClick();
		host.settle();
		menu(R.id.stop);
		assertEquals("", text(R.id.track_title));
		tagAsset("silence_1.wav", "Asset Artist");
		CountDownLatch hold = new CountDownLatch(1); // keeps the lookup pending: the tasks run one after another
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		row(0).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);

		controller.recreate();
		screen = controller.get();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		hold.countDown();
		screen.trackInfoTask.get(10, TimeUnit.SECONDS);
		host.settle();
		assertEquals("Asset Artist", dialogText(R.id.artist_text));

		controller.recreate();
		host.settle();
		screen = controller.get();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Asset Artist", dialogText(R.id.artist_text));
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
		launch();
		AtomicInteger hits = serveStream(404);
		assertEquals("", trackInfo(3, R.id.shoutcast_text));
		assertEquals("Live stream", trackInfo(3, R.id.title_text));
		assertEquals(1, hits.get());
	}
}
