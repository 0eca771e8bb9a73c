/*
 * Checks AudioService and SoundboardService through their start intents, with Robolectric's shadow
 * MediaPlayer giving every source a one-second length and the main looper's clock moving playback
 * on. bind creates a service, takes it from its binder and gives it a playlist; send delivers one
 * action and idles the looper. The assertions read the state and current item of the last
 * STATE_CHANGED broadcast.
 */
package com.selnoren.app97;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * A host under the reserved .invalid domain, which the player shadow is told to refuse.
	 */
	private static final String BAD_URL = "https://example.invalid/broken.mp3";

	private ServiceController<? extends AudioService> controller;

	@Before
	public void mediaPlayer() {
		// Every data source is a one-second track, except BAD_URL, which the player refuses.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource(BAD_URL), new IOException("refused"));
	}

	/**
	 * The controller is kept for send; the service comes from the ServiceBinder's weak reference,
	 * which stays reachable while the controller holds the service. Tracks containing "://" become
	 * url items, the rest assets, titled Track 0, Track 1 and so on.
	 */
	private <T extends AudioService> T bind(Class<T> serviceClass, String... tracks) {
		Intent start = new Intent("com.selnoren.app97.audio.action.START");
		ServiceController<T> created = Robolectric.buildService(serviceClass, start).create();
		controller = created;
		@SuppressWarnings("unchecked")
		T service = (T) ((ServiceBinder<?>) created.get().onBind(start)).serviceRef.get();
		String[] titles = new String[tracks.length];
		String[] types = new String[tracks.length];
		for (int i = 0; i < tracks.length; i++) {
			titles[i] = "Track " + i;
			types[i] = tracks[i].contains("://") ? "url" : "asset";
		}
		service.setPlaylist(new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication(), "Audio266304/test", null)
				.addTracks(tracks, titles, new String[tracks.length], types).build());
		return service;
	}

	private void send(String action, Integer index) {
		Intent intent = new Intent(action);
		if (index != null) {
			intent.putExtra("com.selnoren.app97.extra.TRACK_INDEX", index);
		}
		controller.withIntent(intent).startCommand(0, 1);
		// Idling runs the playback work and broadcasts the command posted, so the assertions after
		// send see their effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void playFor(int ms) {
		// Advances the looper clock by ms and runs what falls due; 1000 ms is one whole track
		// here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static List<Intent> broadcasts() {
		return shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	/**
	 * The newest STATE_CHANGED broadcast, or null when none was sent.
	 */
	private static Intent lastState() {
		Intent last = null;
		for (Intent intent : broadcasts()) {
			if ("com.selnoren.app97.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}

	private static void assertState(AudioService.PlayerState state, String title) {
		Intent last = lastState();
		assertEquals(state.name(), last.getStringExtra("com.selnoren.app97.extra.STATE"));
		AudioItem item = last.getParcelableExtra("com.selnoren.app97.extra.CURRENT_ITEM");
		assertEquals(title, item.title);
	}

	@Test
	public void playsThePlaylistMovesOnAndPauses() {
		AudioService service = bind(AudioService.class, "silence_1.wav", "silence_2.wav");

		send(service.getPlayAction(), 0);
		assertState(AudioService.PlayerState.Playing, "Track 0");
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		// After one second track 0 has ended and track 1 has started; after another, the end of
		// the list stops playback on track 1.
		playFor(1000);
		assertState(AudioService.PlayerState.Playing, "Track 1");
		playFor(1000);
		assertState(AudioService.PlayerState.Stopped, "Track 1");

		// With repeat over all tracks, the end of track 1 wraps back to track 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 1);
		playFor(1000);
		assertState(AudioService.PlayerState.Playing, "Track 0");

		send(service.getNextAction(), null);
		assertState(AudioService.PlayerState.Playing, "Track 1");

		playFor(400);
		send(service.getPauseAction(), null);
		assertState(AudioService.PlayerState.Paused, "Track 1");
		// Playing the paused track again resumes at the position it was paused at.
		int position = service.getPosition();
		send(service.getPlayAction(), 1);
		assertState(AudioService.PlayerState.Playing, "Track 1");
		assertEquals(position, service.getPosition());
	}

	@Test
	public void aFailedTrackIsReportedAndSkippedUntilAllFailed() {
		AudioService service = bind(AudioService.class, BAD_URL, "silence_1.wav");
		send(service.getPlayAction(), 0);
		// The refused URL is skipped, so playback ends up on track 1.
		assertState(AudioService.PlayerState.Playing, "Track 1");

		service = bind(AudioService.class, BAD_URL, BAD_URL);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 0);
		assertTrue(service.isStopped());
		String errors = "";
		for (Intent intent : broadcasts()) {
			if ("com.selnoren.app97.broadcast.ERROR".equals(intent.getAction())) {
				errors += intent.getStringExtra("com.selnoren.app97.extra.ERROR_MESSAGE") + ";";
			}
		}
		// Broadcasts pile up across the test, so the first error comes from the first playlist;
		// the second playlist adds one for each of its tracks before the service stops.
		assertEquals("Unable to play Track 0;Unable to play Track 0;Unable to play Track 1;", errors);
	}

	@Test
	public void soundboardRestartsOnPlayAndAnswersItsActions() {
		SoundboardService service = bind(SoundboardService.class, "silence_1.wav", "silence_2.wav");
		String action = "com.selnoren.app97.soundboard.action.";

		send(action + "PLAY", 0);
		assertState(AudioService.PlayerState.Playing, "Track 0");
		playFor(400);
		send(action + "PLAY", 0);
		// PLAY of the track that is already playing restarts it from position 0.
		assertEquals(0, service.getPosition());
		assertTrue(service.isPlaying());

		send(action + "SKIP", null);
		assertState(AudioService.PlayerState.Playing, "Track 1");
		send(action + "REWIND", null);
		assertState(AudioService.PlayerState.Playing, "Track 0");
		send(action + "PAUSE_IF_PLAYING", null);
		assertState(AudioService.PlayerState.Paused, "Track 0");
		send(action + "PLAY_IF_PAUSED", null);
		assertState(AudioService.PlayerState.Playing, "Track 0");
		send(action + "PAUSE", null);
		assertState(AudioService.PlayerState.Paused, "Track 0");
		send(action + "STOP", null);
		assertTrue(service.isStopped());

		// The URL action carries the address as the intent's data and plays it as the current
		// item.
		controller.withIntent(new Intent(action + "URL", Uri.parse("https://example.com/clip.mp3"))).startCommand(0, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying());
		assertEquals("https://example.com/clip.mp3", service.getCurrentItem().url);
	}
}
