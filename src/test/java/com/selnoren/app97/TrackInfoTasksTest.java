package com.selnoren.app97;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
	private ShoutcastPage page;
	private final List<Object> results = new ArrayList<>();

	@After
	public void stopServer() {
		if (page != null) page.stop();
	}

	/** Serves body at /7.html with the given HTTP status and returns the stream URL. */
	private String serve(final int code, final String body) throws Exception {
		page = new ShoutcastPage(code, body);
		return page.streamUrl;
	}

	private final OnlineInfoTask.Callback callback = new OnlineInfoTask.Callback() {
		@Override
		public void onInfo(ShoutcastInfo info) {
			results.add(info);
		}

		@Override
		public void onError(String html, int errorType) {
			results.add(html);
			results.add(errorType);
		}
	};

	private final TrackMetadataListener listener = new TrackMetadataListener() {
		@Override
		public void onMetadataLoaded(TrackMetadata metadata) {
			results.add(metadata);
		}
	};

	/** Waits for the worker, then lets the main looper deliver the result. */
	private void finish(AsyncTask<?, ?, ?> task) throws Exception {
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AssetFileDescriptor taggedFile(String artist) throws Exception {
		File file = File.createTempFile("track", ".mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[64]);
		}
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
		if (artist == null) {
			ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException());
		} else {
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		}
		return afd;
	}

	@Test
	public void onlineInfoReadsTheServersStatusPage() throws Exception {
		String url = serve(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>3,1,12,100,7,128,Band - Song, Part 2</body></html>");
		OnlineInfoTask task = new OnlineInfoTask(callback);
		task.execute(url);
		finish(task);

		assertEquals(1, results.size());
		ShoutcastInfo info = (ShoutcastInfo) results.get(0);
		assertEquals(3, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(12, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(7, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Band - Song, Part 2", info.getSongTitle());
	}

	@Test
	public void assetInfoReadsTheFilesTags() throws Exception {
		AssetInfoTask task = new AssetInfoTask(listener);
		task.execute(taggedFile("Artist"));
		finish(task);

		TrackMetadata metadata = (TrackMetadata) results.get(0);
		assertEquals("Artist", metadata.artist);
		assertEquals("Album", metadata.album);
		assertEquals("1999", metadata.year);
	}

	@Test
	public void streamInfoReadsTheUrlsTags() throws Exception {
		String url = "http://example.com/track.mp3";
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		StreamInfoTask task = new StreamInfoTask(listener);
		task.execute(url);
		finish(task);

		TrackMetadata metadata = (TrackMetadata) results.get(0);
		assertEquals("Singer", metadata.artist);
		assertNull(metadata.album);
		assertEquals("2001", metadata.year);
	}

	@Test
	public void failedLookupsReportTheUrlAndGiveNoInfo() throws Exception {
		// A server without a status page: error -1 with the stream URL, then the empty info.
		String url = serve(404, "not found");
		OnlineInfoTask task = new OnlineInfoTask(callback);
		task.execute(url);
		finish(task);
		page.stop();
		// A page that is not a Shoutcast status page: error -3.
		String other = serve(200, "<html><body>Welcome</body></html>");
		OnlineInfoTask second = new OnlineInfoTask(callback);
		second.execute(other);
		finish(second);
		// Unreadable tags give null metadata.
		AssetInfoTask asset = new AssetInfoTask(listener);
		asset.execute(taggedFile(null));
		finish(asset);

		assertEquals(7, results.size());
		assertEquals(url, results.get(0));
		assertEquals(-1, results.get(1));
		assertSame(ShoutcastInfo.empty(), results.get(2));
		assertEquals(other, results.get(3));
		assertEquals(-3, results.get(4));
		assertSame(ShoutcastInfo.empty(), results.get(5));
		assertNull(results.get(6));
	}
}
