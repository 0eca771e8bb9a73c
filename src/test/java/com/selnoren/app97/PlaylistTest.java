package com.selnoren.app97;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** The Playlist rules the screens, the managers and AudioService rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static Playlist playlist(int size) {
		String[] files = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "http://example.com/" + i + ".mp3";
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication(), "Audio1/list", null);
		// Files double as titles, descriptions are empty and one "url" type entry is given for all
		// n files.
		return builder.addTracks(files, files, new String[0], new String[] { "url" }).build();
	}

	@Test
	public void expandingReplacesAPodcastFeedByItsEpisodes() throws Exception {
		// Port 0 lets the system pick a free port, which getAddress reads back when the feed URL
		// is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed", exchange -> {
			// The feed has one item with an audio enclosure and one without; only the first
			// becomes an episode, so the list ends with two entries: the asset and one episode.
			byte[] body = ("<rss><channel><title>The Show</title><item><title>Ep 2</title><description>Second</description>"
					+ "<pubDate>Wed, 02 Oct 2019 08:00:00 GMT</pubDate><enclosure url=\"http://example.com/ep2.mp3\" type=\"audio/mpeg\"/>"
					+ "</item><item><title>No audio</title></item></channel></rss>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app, "Audio1/list", "list");
			Playlist expanded = builder.addTracks(new String[] { "a.wav", feed }, new String[] { "A", "Show" },
					new String[] { "", "" }, new String[] { "asset", "podcast" }).build();

			assertEquals(2, expanded.size());
			assertTrue(expanded.getItem(0).isAsset());
			AudioItem episode = expanded.getItem(1);
			// The episode takes its album from the channel title and its year from pubDate, so
			// "Wed, 02 Oct 2019" gives 2019.
			assertEquals("http://example.com/ep2.mp3 Ep 2 Second The Show 2019",
					episode.url + " " + episode.title + " " + episode.description + " " + episode.album + " " + episode.year);
			assertTrue(episode.isDownloadable());

			Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder(app, "Audio1/list", "list");
			// /gone has no handler on the server, so the feed can't be read and build() returns
			// null.
			assertNull(missing.addTracks(new String[] { feed.replace("/feed", "/gone") }, null, null, new String[] { "podcast" }).build());
			Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder(app, "Audio1/list", "list");
			// Cancelling before build also makes build() return null and leaves isCancelled true.
			cancelled.cancel();
			assertNull(cancelled.addTracks(new String[] { feed }, null, null, new String[] { "podcast" }).build());
			assertTrue(cancelled.isCancelled());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndChangesTheOrder() {
		Playlist shuffled = playlist(6);
		Playlist sequential = playlist(6);
		// Two lists built the same way start in the same order.
		assertTrue(shuffled.hasSameOrder(sequential));

		shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// The current index is set before shuffling and has to stay 3 afterwards, while the order
		// itself changes.
		shuffled.setCurrentIndex(3);
		shuffled.shuffle();
		assertEquals(3, shuffled.getCurrentIndex());
		assertFalse(shuffled.hasSameOrder(sequential));

		boolean[] played = new boolean[6];
		// With ALL_TRACKS, six COMPLETED advances over six tracks visit every index once and wrap
		// back to index 3.
		for (int i = 0; i < 6; i++) {
			shuffled.next(Playlist.AdvanceReason.COMPLETED);
			played[shuffled.getCurrentIndex()] = true;
		}
		assertEquals("[true, true, true, true, true, true]", java.util.Arrays.toString(played));
		assertEquals(3, shuffled.getCurrentIndex());
	}

	@Test
	public void nextFollowsTheRepeatMode() {
		Playlist list = playlist(2);
		list.setCurrentIndex(1);
		// With a new list's repeat mode, next at the last index returns false and keeps index 1.
		assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats on COMPLETED, but a MANUAL advance still moves on and wraps from 1 to
		// 0; previous from 0 wraps back to 1.
		assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(1, list.getCurrentIndex());
		assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(1, list.getCurrentIndex());
	}

	@Test
	public void isEqualToKeepsItsResultUntilResetComparison() {
		Playlist service = playlist(3);
		Playlist screen = playlist(3);
		// isEqualTo keeps its first answer until resetComparison: it stays true after the current
		// index changes and turns false only after a reset, while matches still holds for the two
		// lists and is false for null.
		Playlist.resetComparison();
		assertTrue(service.isEqualTo(screen));
		screen.setCurrentIndex(2);
		assertTrue(service.isEqualTo(screen));
		Playlist.resetComparison();
		assertFalse(service.isEqualTo(screen));
		assertTrue(service.matches(screen));
		assertFalse(service.matches(null));
	}

	@Test
	public void aFileThatIsNotAPlaylistFailsToLoad() throws Exception {
		OutputStream garbage = new FileOutputStream(app.getFileStreamPath("bad.json"));
		garbage.write("{not json".getBytes("UTF-8"));
		garbage.close();
		// load must throw IOException on text that isn't JSON and leave hasFailed true.
		Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
		try {
			bad.load(app, "bad.json");
			fail();
		} catch (IOException expected) {
			assertTrue(bad.hasFailed());
		}
	}
}
