/*
 * Builds a TrackMetadata from one asset file's tags, or null when they cannot be read, and passes
 * the result to the listener given at construction.
 */
package com.selnoren.app97;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of the asset file it is executed with, then closes the file.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
	private final TrackMetadataListener listener;

	AssetInfoTask(TrackMetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset's descriptor can point into a larger file, so the start offset and length
			// select only this asset.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return new TrackMetadata(retriever);
		} catch (RuntimeException e) {
			// A read failure becomes null.
			return null;
		} finally {
			try {
				retriever.release();
				file.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onMetadataLoaded(metadata);
	}
}
