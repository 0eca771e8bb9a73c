package com.selnoren.app97;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.HashMap;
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

/** The Audio267018 screen's jobs (JOBS.md 1-6), each from the screen's launch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio267018Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ScreenHost host = new ScreenHost();
	private ActivityController<Audio267018> controller;
	private Audio267018 screen;
	private ShoutcastPage page;

	@After
	public void tearDown() {
		if (page != null) page.stop();
		DataSource.reset();
	}

	private void open() {
		controller = host.launch(Audio267018.class);
		screen = controller.get();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.settle();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.settle();
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.scrollToPosition(position);
		host.settle();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private AudioItem item(int position) {
		return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	/** Long-presses a row and picks the context menu entry with that title. */
	private void contextMenu(int position, int title) {
		row(position).performLongClick();
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			if (entries.getItem(i).toString().equals(app.getString(title))) {
				shadowOf(menu).clickOnItem(i);
			}
		}
	}

	/** Track info on a row: the waiting dialog, then (once the lookup is done) the info dialog or nothing. */
	private Dialog trackInfo(int position) throws Exception {
		contextMenu(position, R.string.audio_context_menu_track_info);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		return finishLookup();
	}

	private Dialog finishLookup() throws Exception {
		if (screen.trackInfoTask != null) screen.trackInfoTask.get(10, TimeUnit.SECONDS);
		host.settle();
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private static String field(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private void close(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	/** Tags the asset silence_1.wav as the screen opens it (the same asset lies at the same offset of the package). */
	private void tagAsset() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = app.getAssets().openFd("Audio267018/silence_1.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
	}

	/** A Shoutcast server on the loopback answering /7.html; returns its stream URL. */
	private String serve(final int code, final String body) throws Exception {
		page = new ShoutcastPage(code, body);
		return page.streamUrl;
	}

	private String shared() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	@Config(qualifiers = "h300dp")
	public void opensWithTitleControlsRowsAndTheSavedListPosition() {
		app.getSharedPreferences("Audio267018", Activity.MODE_PRIVATE).edit().putInt("listIndex", 5).commit();
		open();

		assertEquals(app.getString(R.string.Audio267018_activity_title), screen.getSupportActionBar().getTitle());
		assertTrue(screen.findViewById(R.id.music_controls) instanceof LinearLayout);
		assertTrue(shown(R.id.play));
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		String[] titles = app.getResources().getStringArray(R.array.Audio267018_track_titles);
		assertEquals(6, list.getAdapter().getItemCount()); // four tracks and the podcast's two episodes
		assertEquals(titles[3], item(3).title);
		assertEquals(5, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
		assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void aTappedRowPlaysAndTheButtonsDriveTheService() {
		open();
		row(1).performClick();
		host.settle();
		assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
		assertEquals("Silence Two", service().getCurrentItem().title);
		assertEquals("Silence Two", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals("1:00", text(R.id.time_total));

		click(R.id.next);
		assertEquals("Episode (URL)", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Silence Two", service().getCurrentItem().title);
		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service().getPlayerState());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
		assertEquals("Silence Two", service().getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatReachThePlaylistTheServiceAndThePreferences() {
		open();
		android.content.SharedPreferences modes = app.getSharedPreferences("com.selnoren.app97.AudioActivity", Activity.MODE_PRIVATE);

		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));

		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
		assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void optionsMenuSharesStopsTellsTheCurrentTrackAndRefreshes() {
		open();
		menu(R.id.share);
		assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), shared());
		menu(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		row(0).performClick();
		host.settle();
		menu(R.id.share);
		assertEquals(app.getString(R.string.listening_to, "Silence One"), shared());
		menu(R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
		assertTrue(shown(R.id.play));

		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		assertEquals(PlaylistStatus.SAVED, Audio267018_PlaylistManager.readStatus(screen));
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void rowContextMenuShowsTrackInfoSharesAndSetsAnAlarm() throws Exception {
		open();
		tagAsset();
		Dialog info = trackInfo(0);
		assertEquals("Silence One", field(info, R.id.title_text));
		assertEquals("Artist", field(info, R.id.artist_text));
		assertEquals("1999", field(info, R.id.year_text));
		assertNull(field(info, R.id.album_text));
		close(info);

		String url = item(2).url;
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		info = trackInfo(2);
		assertEquals("Album", field(info, R.id.album_text));
		assertEquals(item(2).description, field(info, R.id.description_text));
		close(info);

		item(3).url = serve(200, ShoutcastPage.STATUS);
		info = trackInfo(3);
		assertTrue(field(info, R.id.title_text).endsWith("Band - Song"));
		assertTrue(field(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
		assertTrue(field(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
		close(info);

		item(1).url = "missing.wav";
		trackInfo(1);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

		contextMenu(2, R.string.audio_context_menu_share);
		assertEquals(app.getString(R.string.listening_to, item(2).title + " " + url), shared());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		contextMenu(0, R.string.audio_context_menu_alarm_sound);
		close(ShadowDialog.getLatestDialog()); // OK on "allow changing system settings"
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		assertEquals(50, settings.requestCode);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent ringtone = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
		assertEquals("Silence One", ((AudioItem) ringtone.getParcelableExtra("com.selnoren.app97.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio267018", ringtone.getStringExtra("com.selnoren.app97.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_ALARM, ringtone.getIntExtra("com.selnoren.app97.SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void recreationKeepsThePendingLookupTheTrackInfoAndTheStatusText() throws Exception {
		open();
		tagAsset();
		row(1).performClick();
		host.settle();
		menu(R.id.stop);
		assertEquals("", text(R.id.track_title)); // the layout's own text is "No track"

		contextMenu(0, R.string.audio_context_menu_track_info);
		controller.recreate();
		screen = controller.get();
		host.settle();
		assertEquals("", text(R.id.track_title));
		Dialog info = finishLookup();
		assertEquals(screen, info.getOwnerActivity());
		assertEquals("Artist", field(info, R.id.artist_text));

		controller.recreate();
		screen = controller.get();
		host.settle();
		info = ShadowDialog.getLatestDialog();
		assertEquals(screen, info.getOwnerActivity());
		assertTrue(info.isShowing());
		assertEquals("Silence One", field(info, R.id.title_text));
		assertEquals("Artist", field(info, R.id.artist_text));
		assertNull(screen.pendingItem);
	}

	@Test
	public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
		open();
		item(3).url = serve(404, "");
		Dialog info = trackInfo(3);
		assertEquals(item(3).title, field(info, R.id.title_text));
		assertNull(field(info, R.id.shoutcast_text));
		close(info);
		trackInfo(3);
		assertEquals(1, page.hits.get());
	}
}
