/*
 * Runs OnlineInfoTask against a local ShoutcastPage server and AssetInfoTask against a tagless
 * temporary file. Every callback is appended to one shared list in call order. finish waits for a
 * task's worker and then idles the main looper, so callbacks posted to the main thread have run
 * before the assertions. Each test stores its server in page, and the @After method stops it.
 */
package com.selnoren.app97;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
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
	/**
	 * onInfo adds one entry, onError adds two (the URL, then the error type) and the listener adds
	 * one, so the assertions index by this order.
	 */
	private final List<Object> results = new ArrayList<>();

	@After
	public void stopServer() {
		// page stays null in a test that never served, so there is nothing to stop.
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
		public void onError(String streamUrl, int errorType) {
			results.add(streamUrl);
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
		// get blocks for at most 10 s and throws TimeoutException when the worker is slower;
		// delivery to the callbacks needs the idle that follows.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A file whose tags cannot be read. */
	private AssetFileDescriptor untaggedFile() throws Exception {
		// The file holds 64 zero bytes, with no tags to read.
		File file = File.createTempFile("track", ".mp3");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[64]);
		}
		// The descriptor covers offset 0 to 64, which is the key registered with the shadow
		// retriever just below.
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
		// The shadow metadata retriever throws IllegalArgumentException when its source is this
		// descriptor with offset 0 and length 64, so reading the tags fails.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(), 0, 64), new IllegalArgumentException());
		return afd;
	}

	@Test
	public void onlineInfoReadsTheServersStatusPage() throws Exception {
		// The head markup comes before the body, and the title itself contains a comma; the test
		// expects six numbers followed by the whole remainder "Band - Song, Part 2" as the title.
		String url = serve(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>3,1,12,100,7,128,Band - Song, Part 2</body></html>");
		OnlineInfoTask task = new OnlineInfoTask(callback);
		task.execute(url);
		finish(task);

		// Exactly one entry means onInfo ran once and onError never ran.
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
	public void failedLookupsReportTheUrlAndGiveNoInfo() throws Exception {
		// A page that is not a Shoutcast status page: error -3 with the stream URL, then the empty info.
		String url = serve(200, "<html><body>Welcome</body></html>");
		OnlineInfoTask task = new OnlineInfoTask(callback);
		task.execute(url);
		finish(task);
		// Unreadable tags give null metadata, and the file is closed all the same.
		AssetFileDescriptor file = untaggedFile();
		AssetInfoTask asset = new AssetInfoTask(listener);
		asset.execute(file);
		finish(asset);

		// The entries are the URL and -3 from onError, then the info from onInfo, then null from
		// the listener; assertSame requires the very instance returned by ShoutcastInfo.empty().
		assertEquals(4, results.size());
		assertEquals(url, results.get(0));
		assertEquals(-3, results.get(1));
		assertSame(ShoutcastInfo.empty(), results.get(2));
		assertNull(results.get(3));
		assertFalse(file.getFileDescriptor().valid());
	}
}
