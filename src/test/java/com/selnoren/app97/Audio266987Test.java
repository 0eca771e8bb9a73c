package com.selnoren.app97;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogs.class)
public class Audio266987Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ScreenHost host = new ScreenHost();
	private ActivityController<Audio266987> controller;
	private Audio266987 screen;
	private ShoutcastPage page;

	@After
	public void stopServer() {
		if (page != null) page.stop();
	}

	private void launch() {
		controller = host.launch(Audio266987.class);
		screen = controller.get();
	}

	private void recreate() {
		controller.recreate();
		screen = controller.get();
	}

	private String title(int position) {
		return app.getResources().getStringArray(R.array.Audio266987_track_titles)[position];
	}

	private RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private View row(int position) {
		list().scrollToPosition(position);
		host.settle();
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private AudioItem item(int position) {
		return ((AudioListAdapter) list().getAdapter()).getItem(position);
	}

	private String text(Dialog dialog, int id) {
		return ((TextView) (dialog != null ? dialog.findViewById(id) : screen.findViewById(id))).getText().toString();
	}

	private void click(int viewId) {
		screen.findViewById(viewId).performClick();
		host.settle();
	}

	private void menu(int itemId) {
		shadowOf(screen).clickMenuItem(itemId);
		host.settle();
	}

	/** Long-presses the row and picks the context menu entry with that text. */
	private void contextMenu(int position, int entry) {
		row(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().equals(app.getString(entry))) {
				shadowOf(menu).clickOnItem(i);
			}
		}
	}

	/** Waits for the screen's lookup and returns the dialog that shows its result. */
	private Dialog finishLookup() throws Exception {
		if (screen.infoTask != null) {
			screen.infoTask.get(10, TimeUnit.SECONDS);
		}
		host.settle();
		assertNull(screen.infoTask);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** A loopback Shoutcast server answering /7.html with the code and body; returns the stream URL. */
	private String serve(final int code, final String body) throws Exception {
		page = new ShoutcastPage(code, body);
		return page.streamUrl;
	}

	private void tagAsset(String file, String artist) throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = app.getAssets().openFd("Audio266987/" + file);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
				afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
	}

	@Test
	public void opensWithItsTitleRowsAndSavedListPosition() {
		app.getSharedPreferences("Audio266987", 0).edit().putInt("listIndex", 5).commit();
		launch();

		assertEquals(app.getString(R.string.Audio266987_activity_title), screen.getSupportActionBar().getTitle());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(6, list().getAdapter().getItemCount()); // four tracks and the podcast's two episodes
		assertNull(list().findViewHolderForAdapterPosition(0)); // scrolled to the saved row
		assertEquals(title(3), ((TextView) list().findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void aTappedRowPlaysAndTheControlsActOnTheService() {
		launch();
		row(0).performClick();
		host.settle();
		AudioService service = host.service(AudioService.class);

		assertTrue(service.isPlaying());
		assertEquals(title(0), text(null, R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals("1:00", text(null, R.id.time_total));
		click(R.id.next);
		assertEquals(title(1), text(null, R.id.track_title));
		click(R.id.prev);
		assertEquals(title(0), service.getNowPlayingText());
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
	}

	@Test
	public void shuffleAndRepeatReachThePlaylistTheServiceAndThePreferences() {
		launch();
		AudioService service = host.service(AudioService.class);

		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp,
				shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("SEQUENTIAL", app.getSharedPreferences("com.selnoren.app97.AudioActivity", 0).getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", app.getSharedPreferences("com.selnoren.app97.AudioActivity", 0).getString("REPEAT_MODE", null));
	}

	@Test
	public void theOptionsMenuSharesStopsGoesToTheCurrentTrackAndRefreshes() {
		launch();
		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), share.getStringExtra(Intent.EXTRA_TEXT));
		row(1).performClick();
		host.settle();
		menu(R.id.share);
		assertEquals(app.getString(R.string.listening_to, title(1)), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.stop);
		assertTrue(host.service(AudioService.class).isStopped());
		menu(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(6, list().getAdapter().getItemCount());
	}

	@Test
	public void trackInfoShowsTagsStreamStatusAndUrlTagsAndARowIsShared() throws Exception {
		launch();
		tagAsset("silence_1.wav", "Asset Artist");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(2).url, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Url Artist");
		item(3).url = serve(200, ShoutcastPage.STATUS);

		contextMenu(0, R.string.audio_context_menu_track_info);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Dialog info = finishLookup();
		assertEquals(title(0), text(info, R.id.title_text));
		assertEquals("Asset Artist", text(info, R.id.artist_text));
		contextMenu(3, R.string.audio_context_menu_track_info);
		info = finishLookup();
		assertTrue(text(info, R.id.title_text).endsWith("Band - Song"));
		assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
		contextMenu(2, R.string.audio_context_menu_track_info);
		assertEquals("Url Artist", text(finishLookup(), R.id.artist_text));

		contextMenu(2, R.string.audio_context_menu_share);
		assertEquals(app.getString(R.string.listening_to, title(2) + " " + item(2).url),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void settingAnAlarmGoesThroughTheWriteSettingsAndStorageStepsToSetRingtoneService() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Application.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		launch();
		contextMenu(1, R.string.audio_context_menu_alarm_sound);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(3, request.requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });

		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
		assertEquals(title(1), ((AudioItem) start.getParcelableExtra("com.selnoren.app97.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio266987", start.getStringExtra("com.selnoren.app97.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_ALARM, start.getIntExtra("com.selnoren.app97.SetRingtoneService.RINGTONE_TYPE", -1));
	}

	@Test
	public void recreationKeepsThePendingLookupTheStatusTextAndTheInfoDialog() throws Exception {
		launch();
		tagAsset("silence_2.wav", "Second Artist");
		row(1).performClick();
		host.settle();
		menu(R.id.stop); // blanks the status text
		contextMenu(1, R.string.audio_context_menu_track_info);
		screen.infoTask.get(10, TimeUnit.SECONDS); // done, but its result not yet delivered
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		recreate(); // the first screen's lookup is cancelled: only the new screen's can show the tags
		assertEquals("Second Artist", text(finishLookup(), R.id.artist_text));
		assertEquals("", text(null, R.id.track_title)); // not the layout's "No track"
		recreate();
		host.settle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Second Artist", text(info, R.id.artist_text));
	}

	@Test
	public void aStreamWithoutStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
		launch();
		item(3).url = serve(404, "no status page");

		contextMenu(3, R.string.audio_context_menu_track_info);
		Dialog info = finishLookup();
		assertEquals(title(3), text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		info.dismiss();
		contextMenu(3, R.string.audio_context_menu_track_info);
		host.settle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, page.hits.get());
	}
}
