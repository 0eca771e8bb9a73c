/*
 * Runs one MediaMetadataRetriever on a background thread over the first URL given to execute, then
 * hands the resulting TrackMetadata, or null when reading failed, to the listener on the main
 * thread.
 */
package com.selnoren.app97;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of the audio at the URL it is executed with.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {
	private final TrackMetadataListener listener;

	StreamInfoTask(TrackMetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackMetadata(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onMetadataLoaded(metadata);
	}
}
