/*
 * Runs the same tests against five IntentService classes, each found by name from a screen number,
 * and drives them as Android would: an intent with the screen's action prefix goes to
 * startCommand, then every looper is idled so the worker finishes. Results are read from three
 * places: the manager's static current playlist (reached by reflection), the broadcasts it sends,
 * and the STATUS string in its shared preferences. setUp clears the static playlist first because
 * it outlives a single test.
 */
package com.selnoren.app97;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each playlist manager started with its own intents, as a screen starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * The name pattern puts the screen number into each test's reported name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		return Arrays.asList(new Object[][] { { "266304" }, { "266305" }, { "266987" }, { "267017" }, { "267018" } });
	}

	/**
	 * Prefix of every extra key the managers read and write.
	 */
	private static final String EXTRA = "com.selnoren.app97.PlaylistManager.extra.";
	private static final String FILE = "test_playlist.json";

	private final String screen;
	private final Class<? extends IntentService> managerClass;
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<? extends IntentService> manager;
	/**
	 * Counts starts so each startCommand gets a new start id, as the system would give.
	 */
	private int startId;

	@SuppressWarnings("unchecked")
	public PlaylistManagerTest(String screen) throws ClassNotFoundException {
		this.screen = screen;
		// The class name is "Audio" + screen + "_PlaylistManager"; an unknown screen fails the
		// constructor with ClassNotFoundException.
		managerClass = (Class<? extends IntentService>) Class.forName("com.selnoren.app97.Audio" + screen + "_PlaylistManager");
	}

	@Before
	public void setUp() throws Exception {
		setCurrentPlaylist(null);
		// create() runs onCreate once; every start in the test reuses this controller.
		manager = Robolectric.buildService(managerClass).create();
	}

	private void setCurrentPlaylist(Playlist playlist) throws Exception {
		// getDeclaredMethod finds only methods declared on the class itself, and invoking with a
		// null receiver needs the method to be static; setAccessible opens it whatever its
		// visibility.
		java.lang.reflect.Method set = managerClass.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
		set.setAccessible(true);
		set.invoke(null, playlist);
	}

	private Playlist currentPlaylist() throws Exception {
		java.lang.reflect.Method get = managerClass.getDeclaredMethod("getCurrentPlaylist");
		get.setAccessible(true);
		return (Playlist) get.invoke(null);
	}

	/** Starts the manager with an action as Android would and lets its worker thread finish. */
	private Intent start(String action, Intent extras) {
		// The action is com.selnoren.app97.Audio<screen>.PlaylistManager.action.<action>, and the
		// explicit class sends the intent to this manager.
		Intent intent = new Intent("com.selnoren.app97.Audio" + screen + ".PlaylistManager.action." + action, null, app, managerClass);
		if (extras != null) {
			intent.putExtras(extras);
		}
		manager.withIntent(intent).startCommand(0, ++startId);
		// Every looper is idled, not only the main one, so the service's worker thread handles the
		// intent and its broadcasts are recorded before the test reads them.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		return intent;
	}

	/** The broadcasts this manager sent, by their last action segment. */
	private String broadcasts() {
		// Builds a list such as "PLAYLIST_NOT_LOADED(NOT_FOUND) PLAYLIST_SAVED": each entry is the
		// last action segment, followed by the STATUS extra in parentheses when there is one; trim
		// drops the trailing space.
		StringBuilder names = new StringBuilder();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (Intent intent : sent) {
			String action = intent.getAction();
			// The action prefix skips broadcasts from other screens' managers and from other
			// components.
			if (action.startsWith("com.selnoren.app97.Audio" + screen + ".PlaylistManager.broadcast.")) {
				names.append(action.substring(action.lastIndexOf('.') + 1));
				String status = intent.getStringExtra(EXTRA + "STATUS");
				names.append(status == null ? " " : "(" + status + ") ");
			}
		}
		return names.toString().trim();
	}

	private String storedStatus() {
		// Reads the STATUS value from the manager's own preferences file; null if nothing was
		// written.
		return app.getSharedPreferences("com.selnoren.app97.Audio" + screen + ".PlaylistManager", Context.MODE_PRIVATE)
				.getString("STATUS", null);
	}

	private Intent file(String name) {
		return new Intent().putExtra(EXTRA + "FILENAME", name);
	}

	private Playlist screenPlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// Every manager gets the 266304 screen's four resource arrays, so the same six-item list
		// is used whichever manager is under test.
		builder.id = "Audio266304/playlist_748481_633959_266304";
		return builder.withResources(app, R.array.Audio266304_track_files, R.array.Audio266304_track_titles,
				R.array.Audio266304_track_descriptions, R.array.Audio266304_track_types).build();
	}

	@Test
	public void saveThenLoadGivesTheFreshPlaylist() throws Exception {
		setCurrentPlaylist(screenPlaylist());
		start("SAVE", file(FILE));
		// Clearing the static playlist between save and load means the load's result can only come
		// from the file.
		setCurrentPlaylist(null);
		start("LOAD", file(FILE));

		assertEquals("PLAYLIST_SAVED PLAYLIST_LOADED", broadcasts());
		assertEquals("FRESH", storedStatus());
		// Six items and the first file name show that the list was read back from the file.
		assertEquals(6, currentPlaylist().size());
		assertEquals("silence_1.wav", currentPlaylist().getItemUrl(0));
	}

	@Test
	public void loadReportsMissingAndStaleFiles() throws Exception {
		// This first load runs before any save, so it finds no file and reports NOT_FOUND.
		start("LOAD", file(FILE));
		setCurrentPlaylist(screenPlaylist());
		start("SAVE", file(FILE));
		// Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE_MILLISECS of the next
		// load, so that load reports STALE.
		Thread.sleep(20);
		start("LOAD", file(FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));

		assertEquals("PLAYLIST_NOT_LOADED(NOT_FOUND) PLAYLIST_SAVED PLAYLIST_NOT_LOADED(STALE)", broadcasts());
		assertEquals("STALE", storedStatus());
	}

	/** The expand extras: the screen's four arrays, saved to FILE afterwards. */
	private Intent arrays() {
		return file(FILE)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio266304_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio266304_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio266304_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio266304_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void cancelStopsTheNextLoadAndExpand() throws Exception {
		setCurrentPlaylist(screenPlaylist());
		start("SAVE", file(FILE));
		// CANCEL carries no extras; the expected broadcasts show it stops both the following LOAD
		// and EXPAND, each as ERROR with its own status, and the stored status keeps the last one.
		start("CANCEL", null);
		start("LOAD", file(FILE));
		start("EXPAND", arrays());

		assertEquals("PLAYLIST_SAVED ERROR(CANCELLED_LOADING) ERROR(CANCELLED_EXPANDING)", broadcasts());
		assertEquals("CANCELLED_EXPANDING", storedStatus());
	}

	@Test
	public void expandWithoutAnArrayReportsAnError() throws Exception {
		setCurrentPlaylist(screenPlaylist());
		Intent extras = arrays();
		// Removing only the titles array is enough to make EXPAND fail with ERROR_EXPANDING.
		extras.removeExtra(EXTRA + "TITLES_RES_ID");
		start("EXPAND", extras);

		assertEquals("ERROR(ERROR_EXPANDING)", broadcasts());
		assertEquals("ERROR_EXPANDING", storedStatus());
	}

	@Test
	public void expandBuildsFromTheArraysAndSaves() throws Exception {
		// The seed playlist has only an id; EXPAND must fill it from the arrays, keep the id, and
		// set the folder to the part before the slash.
		Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
		seed.id = "Audio266304/playlist_748481_633959_266304";
		setCurrentPlaylist(seed.build());
		start("EXPAND", arrays());

		assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", broadcasts());
		assertEquals("SAVED", storedStatus());
		Playlist expanded = currentPlaylist();
		assertEquals("Audio266304/playlist_748481_633959_266304", expanded.id);
		assertEquals("Audio266304", expanded.folder);
		assertEquals(6, expanded.size());
		// Index 3 is the live stream track, and index 5 is an episode that came from expanding the
		// podcast entry.
		assertTrue(expanded.getItem(3).source.isLive());
		assertEquals("http://www.example.com/podcast/episode_2.mp3", expanded.getItemUrl(5));
		// SAVE_AFTER_EXPANDING makes the manager write FILE, so PLAYLIST_SAVED follows
		// PLAYLIST_EXPANDED.
		assertTrue(app.getFileStreamPath(FILE).exists());
	}
}
